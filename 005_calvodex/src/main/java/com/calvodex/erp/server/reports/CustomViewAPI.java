/*
 * Reads custom-view and column configuration out of a DataObject the caller has already loaded,
 * turning matching rows into maps, lists or JSON for report views, and writes back the column
 * order and visibility of one view. Several readers filter ColumnConfiguration or ReportCVMapping
 * rows by a view id, order them through a TreeMap keyed on COLUMNINDEX or PRIORITY, and copy the
 * row columns into fresh maps. getReportCvIdArray picks the views of a report, optionally through
 * a CVSelector class named in the Reports row. updateColumnList is the only method that queries
 * and updates persistence itself. Each method with a try block catches any Exception, prints its
 * stack trace and returns what it had built so far, or false for the update.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.cvselector.CVSelector;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and no fields, so each call depends solely on its arguments, the
 * resource bundle and the persistence layer.
 */
public class CustomViewAPI {

	/**
	 * Copies every column of the TableViewConfig row for cvId into a map keyed by column name; an
	 * empty DataObject gives an empty map.
	 */
	public static Map<String, Object> getTableViewConfig(DataObject dataObject,
			long cvId) {
		Map<String, Object> tableViewConfig = new HashMap<>();
		
		try {
			if((!dataObject.isEmpty())) {
				Criteria criteria = new Criteria(
						Column.getColumn("TableViewConfig", "CV_ID"), cvId, 0);
				// If no row matches and getRow yields null, the next line throws and the catch
				// returns the map still empty.
				Row row = dataObject.getRow("TableViewConfig", criteria);
				List<String> columnList = row.getColumns();
				for (Object object : columnList) {
					String column = (String) object;
					tableViewConfig.put(column, row.get(column));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tableViewConfig;
	}
	
	public static List<Map<String, Object>> getReportCvIdArray(
			DataObject dataObject, Map<String, String> inputValues) {
		return getReportCvIdArray(dataObject, inputValues, false);
	}
	
	/**
	 * Builds the ordered list of views for the first Reports row. The Criteria for ReportCVMapping
	 * comes from the CVSelector class named in CV_SELECTOR when that is set, otherwise from an
	 * explicit cvId when selectView or CustomView is also present; with neither, crit stays null.
	 */
	public static List<Map<String, Object>> getReportCvIdArray(
			DataObject dataObject, Map<String, String> inputValues, boolean isEmberAPI) {
		List<Map<String, Object>> cvList = new ArrayList<>();
		Long cvId = 0L;
		try {

			if ((!dataObject.isEmpty())) {
				Map<Integer, Long> sortedCVMap = new TreeMap<>();

				Row reportRow = dataObject.getFirstRow("Reports");
				String cvSelectorClass = (String) reportRow
						.get("CV_SELECTOR");
				// Writes reportId into the caller's map before the selector runs, so a selector
				// can read it and the caller sees it afterwards; the map must accept put.
				inputValues.put("reportId",reportRow.get("REPORT_ID").toString());
				Criteria crit = null;
				if (cvSelectorClass != null && !cvSelectorClass.equals("")) {
					// The class is loaded by name and built through its no-argument constructor; a
					// missing class, a type that is not a CVSelector or a failing constructor
					// lands in the catch and yields an empty list.
					Class classToInvoke = Class.forName(cvSelectorClass.trim());
					CVSelector cvSelector = (CVSelector) classToInvoke
							.newInstance();
					crit = cvSelector.getCVSelectionCriteria(inputValues, dataObject, isEmberAPI);
				} else if ((inputValues.get("selectView") != null || inputValues.get("CustomView") != null)
						&& inputValues.get("cvId") != null) { 
					crit = new Criteria(
							Column.getColumn("ReportCVMapping", "CV_ID"), Long.parseLong(inputValues.get("cvId")), 0);
				}
				Iterator<Row> iterator = dataObject.getRows(
						"ReportCVMapping", crit);
				while (iterator.hasNext()) {
					Row row = iterator.next();
					int priority = (Integer) row.get("PRIORITY");
					// The TreeMap orders views by PRIORITY ascending, and two mappings with the
					// same priority keep only the last one read. For example, priorities 3 for
					// view 10 and 1 for view 20 give view 20 first, then view 10.
					sortedCVMap.put(priority, (Long) row.get("CV_ID"));
				}

				Set<Integer> keys = sortedCVMap.keySet();
				Iterator<Integer> itr = keys.iterator();
				while (itr.hasNext()) {
					int index = itr.next();
					cvId = sortedCVMap.get(index);

					Map<String, Object> cvMap = new HashMap<>();
					Criteria criteria = new Criteria(
							Column.getColumn("CVConfig", "CV_ID"), cvId,
							0);
					Row cvRow = dataObject.getRow("CVConfig", criteria);
					// Views with no CVConfig row are skipped, so the list can be shorter than the
					// number of mappings.
					if (cvRow != null) {
						cvMap.put("cvID", cvId);
						cvMap.put("Name", (String) cvRow.get("CV_NAME"));
						cvMap.put("Display_Name", (String) cvRow.get("CV_DISPLAY_NAME"));
						cvMap.put("Report_Type", (String) cvRow.get("REPORT_TYPE"));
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
	 * Describes a single view in the same map shape as getReportCvIdArray, giving a list of zero
	 * or one entry.
	 */
	public static List<Map<String, Object>> getExportCvIdArray(
			DataObject dataObject, Long cvId) {
		List<Map<String, Object>> cvList = new ArrayList<>();
		
		try {
			if ((!dataObject.isEmpty())) {
				
					Map<String, Object> cvMap = new HashMap<>();
					Criteria criteria = new Criteria(
							Column.getColumn("CVConfig", "CV_ID"), cvId,
							0);
					Row cvRow = dataObject.getRow("CVConfig", criteria);
					if (cvRow != null) {
						cvMap.put("cvID", cvId);
						cvMap.put("Name", (String) cvRow.get("CV_NAME"));
						cvMap.put("Display_Name", (String) cvRow.get("CV_DISPLAY_NAME"));
						cvMap.put("Report_Type", (String) cvRow.get("REPORT_TYPE"));
						cvList.add(cvMap);
					}
				}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cvList;
	}

	/**
	 * Returns, unsorted, the full column map of each ColumnConfiguration row for cvId that passes
	 * the VISIBLE test against 3; the criteria are built even when the DataObject is empty.
	 */
	public static List<Map<String, Object>> getColumnListForSQL(
			DataObject dataObject, Long cvId, Map<String, String> inputValues) {
		List<Map<String, Object>> columnList = new ArrayList<>();
		try {
			Criteria criteria = new Criteria(
					Column.getColumn("ColumnConfiguration", "CV_ID"), cvId,
					0);
			Criteria criteria1 = criteria.and(
					Column.getColumn("ColumnConfiguration", "VISIBLE"), 3,
					1);
			criteria = criteria1;

			if ((!dataObject.isEmpty())) {

				Iterator<Row> iterator = dataObject.getRows(
						"ColumnConfiguration", criteria);
				while (iterator.hasNext()) {
					Row row = iterator.next();
					Map<String, Object> columnDetailsMap = new HashMap<>();
					List<String> list = row.getColumns();
					Iterator<String> iterator2 = list.iterator();

					while (iterator2.hasNext()) {
						String columnName = iterator2.next();
						columnDetailsMap.put(columnName, row.get(columnName));
					}
					columnList.add(columnDetailsMap);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnList;
	}

	public static List<Map<String, Object>> getColumnList(
			DataObject dataObject, Long cvId) {
		return getColumnList(dataObject, cvId, null, null, false);
	}
	/**
	 * Returns the rows for cvId whose VISIBLE is 1 or 2, in COLUMNINDEX order, each as a map of
	 * all its columns plus navigation data. With isEmberAPI the display name is translated and the
	 * sort flags are set.
	 */
	public static List<Map<String, Object>> getColumnList(
			DataObject dataObject, Long cvId, String sortColumn, String sortOrder, boolean isEmberAPI) {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		
		List<Map<String, Object>> columnList = new ArrayList<>();
		Map<Integer, Row> sortedColumnMap = new TreeMap<>();
		try {
			Criteria criteria = new Criteria(
					Column.getColumn("ColumnConfiguration", "CV_ID"), cvId,
					0);

			Criteria criteria1 = criteria.and(
					Column.getColumn("ColumnConfiguration", "VISIBLE"), 1,
					0);
			Criteria criteria2 = criteria.and(
					Column.getColumn("ColumnConfiguration", "VISIBLE"), 2,
					0);
			criteria = criteria1.or(criteria2);

			if ((!dataObject.isEmpty())) {

				Iterator<Row> iterator = dataObject.getRows(
						"ColumnConfiguration", criteria);
				while (iterator.hasNext()) {
					Row row = iterator.next();
					// Rows sharing a COLUMNINDEX overwrite each other, so only the last one read
					// appears.
					sortedColumnMap.put((Integer) row.get("COLUMNINDEX"), row);
				}

				Set keys = sortedColumnMap.keySet();
				if(isEmberAPI) {
					Iterator itr = keys.iterator();
					while (itr.hasNext()) {
						int index = (int) itr.next();
						Row row = sortedColumnMap.get(index);
						Map<String, Object> columnDetailsMap = new HashMap<>();

						List<String> list = row.getColumns();
						Iterator<String> iterator2 = list.iterator();

						while (iterator2.hasNext()) {
							String columnName = iterator2.next();
							if(columnName.equals("DISPLAYNAME")) {
								// DISPLAYNAME holds a resource key; a key missing from the bundle
								// throws, ending the whole method with only the columns added so
								// far.
								columnDetailsMap.put(columnName, rb.getString((String) row
										.get(columnName)));
							} else {
								columnDetailsMap.put(columnName, row.get(columnName));
							}
							if( columnName.equals("COLUMNNAME") || columnName.equals("COLUMNALIAS") ) {
								String name = (String)row.get(columnName);
								// A column counts as sorted when its COLUMNNAME or COLUMNALIAS
								// equals sortColumn exactly. isSortASC is true only for the exact
								// string ASC, so desc, asc or null all give false.
								if( name != null && sortColumn != null && name.equals( sortColumn ) ) {
									columnDetailsMap.put("isSortedColumn", true);
									if(sortOrder != null && sortOrder.equals("ASC")) {
										columnDetailsMap.put("isSortASC", true);
									} else {
										columnDetailsMap.put("isSortASC", false);
									}
								}
							}
						}
						// Reuses the criteria variable for the navigation lookup, since the column
						// filter has already been applied. A matching ColumnToReportNavigationMap
						// row adds LINK_REPORT_ID and, when PRIORITY is set, CV_INDEX.
						criteria = new Criteria(
								Column.getColumn(
										"ColumnToReportNavigationMap",
										"COLUMN_CONF_ID"), columnDetailsMap
								.get("COLUMN_CONF_ID"),
								0);
						Row r = dataObject.getRow(
								"ColumnToReportNavigationMap", criteria);
						if (r != null) {
							columnDetailsMap
							.put("LINK_REPORT_ID",
									r.get("REPORT_ID"));
							Integer priority = (Integer) r
									.get("PRIORITY");
							if (priority != null) {
								columnDetailsMap.put(
										"CV_INDEX", priority);
							}
						}
						columnList.add(columnDetailsMap);
					}
				} else {
					// Same as the branch above, except that DISPLAYNAME stays the raw stored value
					// and no sort flags are added.
					Iterator itr = keys.iterator();
					while (itr.hasNext()) {
						int index = (int) itr.next();
						Row row = sortedColumnMap.get(index);
						Map<String, Object> columnDetailsMap = new HashMap<>();

						List<String> list = row.getColumns();
						Iterator<String> iterator2 = list.iterator();

						while (iterator2.hasNext()) {
							String columnName = iterator2.next();

							columnDetailsMap.put(columnName, row.get(columnName));
						}
						criteria = new Criteria(
								Column.getColumn(
										"ColumnToReportNavigationMap",
										"COLUMN_CONF_ID"), columnDetailsMap
								.get("COLUMN_CONF_ID"),
								0);
						Row r = dataObject.getRow(
								"ColumnToReportNavigationMap", criteria);
						if (r != null) {
							columnDetailsMap
							.put("LINK_REPORT_ID",
									r.get("REPORT_ID"));
							Integer priority = (Integer) r
									.get("PRIORITY");
							if (priority != null) {
								columnDetailsMap.put(
										"CV_INDEX", priority);
							}
						}
						columnList.add(columnDetailsMap);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnList;
	}

	/**
	 * Like the Ember form of getColumnList, but for the single VISIBLE value passed in, with the
	 * translated DISPLAYNAME and without sort flags or navigation data.
	 */
	public static List<Map<String, Object>> getVisibleColumnList(
			DataObject dataObject, Long cvId, int visible) {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		
		List<Map<String, Object>> columnList = new ArrayList<>();
		Map<Integer, Row> sortedColumnMap = new TreeMap<>();
		try {
			Criteria criteria = new Criteria(
					Column.getColumn("ColumnConfiguration", "CV_ID"), cvId,
					0);

			Criteria criteria1 = criteria.and(
					Column.getColumn("ColumnConfiguration", "VISIBLE"),
					visible, 0);
			criteria = criteria1;

			if ((!dataObject.isEmpty())) {

				Iterator<Row> iterator = dataObject.getRows(
						"ColumnConfiguration", criteria);
				while (iterator.hasNext()) {
					Row row = iterator.next();
					sortedColumnMap.put((Integer) row.get("COLUMNINDEX"), row);
				}

				Set keys = sortedColumnMap.keySet();
				Iterator itr = keys.iterator();
				while (itr.hasNext()) {
					int index = (int) itr.next();
					Row row = sortedColumnMap.get(index);
					Map<String, Object> columnDetailsMap = new HashMap<>();

					List<String> list = row.getColumns();
					Iterator<String> iterator2 = list.iterator();

					while (iterator2.hasNext()) {
						String columnName = iterator2.next();
						
						if(columnName.equals("DISPLAYNAME")) {
							
							columnDetailsMap.put(columnName, rb.getString((String) row
									.get(columnName)));
						}else{
							columnDetailsMap.put(columnName, row.get(columnName));
						}

					}
					columnList.add(columnDetailsMap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnList;
	}

	/**
	 * Rewrites COLUMNINDEX and VISIBLE for one view in three passes sharing one counter. Rows
	 * already VISIBLE 1 keep their order at the front, the ids in visibleColumns follow in array
	 * order as VISIBLE 2, and the remaining VISIBLE 2 or 3 rows come last as VISIBLE 3. Example:
	 * two VISIBLE 1 rows get 0 and 1, visibleColumns {42, 17} gets 2 and 3, and one other row gets
	 * 4.
	 */
	public static boolean updateColumnList(Long cvId,
			Long[] visibleColumns) {
		boolean result = false;
		int i, size = 0;

		try {

			// Only these columns are fetched for the first pass, which is enough to renumber those
			// rows and update them.
			String[] columnList = { "COLUMN_CONF_ID", "CV_ID", "COLUMNINDEX" };
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("ColumnConfiguration"));
			query.addSelectColumns(DBUtil.getSelectColumnList(
					"ColumnConfiguration", columnList));
			
			Criteria criteria = new Criteria(Column.getColumn(
					"ColumnConfiguration", "CV_ID"), cvId,
					0);
			criteria = criteria.and(new Criteria(Column.getColumn(
					"ColumnConfiguration", "VISIBLE"), 1,
					0));
			query.setCriteria(criteria);
			SortColumn sortcolumn = new SortColumn(Column.getColumn(
					"ColumnConfiguration", "COLUMNINDEX"), true);
			query.addSortColumn(sortcolumn);

			DataObject dObj = CommonUtil.getPersistence().get(query);
			Iterator<Row> iterator = dObj.getRows("ColumnConfiguration");
			while (iterator.hasNext()) {
				Row row = iterator.next();
				// size counts up from 0 and carries into the next two passes, so the indexes stay
				// contiguous across all three groups.
				row.set("COLUMNINDEX", size++);
				dObj.updateRow(row);
			}

			criteria = new Criteria(Column.getColumn("ColumnConfiguration",
					"CV_ID"), cvId,
					0);
			Criteria criteria1 = new Criteria(Column.getColumn(
					"ColumnConfiguration", "VISIBLE"), 2, 0);
			criteria1 = criteria1.or(new Criteria(Column.getColumn(
					"ColumnConfiguration", "VISIBLE"), 3, 0));
			
			Criteria criteria2 = criteria.and(criteria1);
			DataObject dataObject = CommonUtil.getPersistence().get(
					"ColumnConfiguration", criteria2);

			for (i = 0; i < visibleColumns.length; i++) {
				Long columnConfId = new Long(visibleColumns[i]);
				Criteria columnCriteria = new Criteria(
						Column.getColumn("ColumnConfiguration",
								"COLUMN_CONF_ID"), columnConfId,
								0);
				// If an id in visibleColumns is not among this view's VISIBLE 2 or 3 rows and
				// getRow yields null, the next line throws; since both writes come at the end,
				// nothing is persisted and false is returned. A duplicate id is renumbered twice,
				// leaving a gap in the indexes.
				Row row = dataObject.getRow("ColumnConfiguration",
						columnCriteria);				
				row.set("COLUMNINDEX", size++);
				row.set("VISIBLE", 2);
				dataObject.updateRow(row);
			}

			Iterator<Row> iterator1 = dataObject
					.getRows("ColumnConfiguration");
			while (iterator1.hasNext()) {
				Row row = iterator1.next();
				Long columnConfId = (Long) row.get("COLUMN_CONF_ID");				
				// Rows chosen in the loop above are skipped; the rest are placed behind them, in
				// the order the DataObject returns them.
				if (!isIdPresent(columnConfId, visibleColumns)) {											
					row.set("COLUMNINDEX", size++);
					row.set("VISIBLE", 3);
					dataObject.updateRow(row);
				}
			}

			// The two updates run one after the other, and result becomes true only when both
			// return without throwing.
			CommonUtil.getPersistence().update(dObj);
			CommonUtil.getPersistence().update(dataObject);
			result = true;
		} catch (Exception e) {

			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Linear scan comparing with equals, so null entries in ids never match; a null id throws into
	 * the caller's catch.
	 */
	private static boolean isIdPresent(Long id, Long[] ids) {
		boolean found = false;
		for (Long visibleId : ids) {
			if (id.equals(visibleId)) {
				return true;
			}
		}
		return found;
	}
	/**
	 * Lists every column of the view that passes the VISIBLE test against 4, in COLUMNINDEX order,
	 * as JSON objects holding the translated DISPLAYNAME, COLUMN_CONF_ID, COLUMNNAME and VISIBLE.
	 */
	public static JSONArray getAllColumns(DataObject dataObject, Long cvId) {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		
		JSONArray retVal = new JSONArray();
		Map<Integer, Row> sortedColumnMap = new TreeMap<>();
		try {
			Criteria criteria = new Criteria(
					Column.getColumn("ColumnConfiguration", "CV_ID"), cvId,
					0);
			criteria = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), 4, 1);

			if ((!dataObject.isEmpty())) {

				Iterator<Row> iterator = dataObject.getRows(
						"ColumnConfiguration", criteria);
				while (iterator.hasNext()) {
					Row row = iterator.next();
					sortedColumnMap.put((Integer) row.get("COLUMNINDEX"), row);
				}

				Set keys = sortedColumnMap.keySet();
				Iterator itr = keys.iterator();
				while (itr.hasNext()) {
					int index = (int) itr.next();

					JSONObject obj = new JSONObject();
					Row row = sortedColumnMap.get(index);

					obj.put("DISPLAYNAME", rb.getString((String) row.get("DISPLAYNAME")));
					obj.put("COLUMN_CONF_ID", (Long) row.get("COLUMN_CONF_ID"));
					obj.put("COLUMNNAME", (String) row.get("COLUMNNAME"));
					// Unboxes through the int cast, so a null VISIBLE throws and ends the array at
					// the columns added so far.
					int visible = (int) row.get("VISIBLE");
					obj.put("VISIBLE", visible);
					retVal.put(obj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
}
