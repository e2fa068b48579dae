/*
 * Reads popup configuration from the database and filters popup content held as JSON. getCVId
 * finds the view id mapped to a module name, and the three column-list wrappers pass a view id
 * with different visibility flags into getCVmappingColumnList, which joins column definitions with
 * their per-view mapping rows. searchJSON and onNextData work on a JSON object of id-to-value
 * entries that is already built: the first selects entries by substring, the second by position.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class PopupUtil {

	public static Long getCVId(String moduleName) throws Exception
	{
		Long customViewId = null;
		
		DataObject cvMappingDO = CommonUtil.getPersistence().get("ModulePopupViewMapping", new Criteria(Column.getColumn("ModulePopupViewMapping", "MODULE_NAME"), moduleName, QueryConstants.EQUAL));
		// getRow takes a ModulePopupViewMapping row from the result; when no row matched the
		// module, it is null and the method returns null.
		Row cvRow = cvMappingDO.getRow("ModulePopupViewMapping");
		
		if (cvRow != null ) {
			  customViewId = (Long) cvRow.get("VIEW_ID");
			}
		
		return customViewId;
	}
	
	public static ArrayList getViewColumnList(Long cvId) throws Exception {
		// Plain view columns include only VISIBLE values 1 and 2; the wrappers below add VISIBLE
		// 4, and the search variant also requires SEARCHENABLED.
		return getCVmappingColumnList(cvId, false, false);
	}
	
	public static ArrayList getTotalColumnList(long cvId) throws Exception
	{
		return getCVmappingColumnList(cvId, true, false);
	}
	
	public static ArrayList getSearchColumnList(long cvId) throws Exception
	{
		return getCVmappingColumnList(cvId, true, true);
	}
		
	/**
	 * Each entry maps the five definition columns plus the two uniqueness flags to their values,
	 * ordered by PRIORITY. Any failure is printed and rethrown as a RuntimeException, so the caller
	 * never mistakes a failed query for a view with few columns.
	 */
	public static ArrayList getCVmappingColumnList(Long cvId, boolean isTotal, boolean searchEnabled) {
			
		// These names serve both as select columns and as keys of each result map, so adding a
		// name here changes both.
		String COLUMNNAMES[] = { "COLUMN_ID", "COLUMN_NAME", "DISPLAY_NAME", "TABLE_NAME", "TRANSFORMER_CLASS" };
		ArrayList totalColumnList = new ArrayList();
				
		Connection connection = null;
		DataSet dataSet = null;
		
		try {
			Table baseTable = Table.getTable("PopupColumnDefinition");
			Table joinTable = Table.getTable("PopupColumnCVMapping");

			SelectQuery query = new SelectQueryImpl(baseTable);
			for (String columnName : COLUMNNAMES) {
				query.addSelectColumn(Column.getColumn("PopupColumnDefinition",
						columnName));
			}

			query.addSelectColumn(Column.getColumn("PopupColumnCVMapping",
					"IS_UNIQUE_VALUE_COLUMN"));
			query.addSelectColumn(Column.getColumn("PopupColumnCVMapping",
					"IS_UNIQUE_DISPLAY_COLUMN"));

			// Inner join, so a definition with no mapping row drops out of the result.
			Join join = new Join(baseTable, joinTable,
					new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" },
					Join.INNER_JOIN);
			query.addJoin(join);

			Criteria criteria = new Criteria(
					Column.getColumn("PopupColumnCVMapping", "VIEW_ID"), cvId,
					QueryConstants.EQUAL);

			Criteria visibleCritera = new Criteria(
					Column.getColumn("PopupColumnCVMapping", "VISIBLE"), 2L,
					QueryConstants.EQUAL);
			visibleCritera = visibleCritera.or(Column.getColumn(
					"PopupColumnCVMapping", "VISIBLE"), 1L,
					QueryConstants.EQUAL);
			// Only with isTotal do VISIBLE 4 rows count: for a view whose columns are marked 1, 2
			// and 4, totals return all three, the plain list only the first two.
			if (isTotal) {
				visibleCritera = visibleCritera.or(Column.getColumn(
						"PopupColumnCVMapping", "VISIBLE"), 4L,
						QueryConstants.EQUAL);
			}

			if (searchEnabled) {
				visibleCritera = visibleCritera.and(Column.getColumn(
						"PopupColumnCVMapping", "SEARCHENABLED"), true,
						QueryConstants.EQUAL);
			}

			// The view id condition is ANDed with the whole visibility condition built above.
			criteria = criteria.and(visibleCritera);

			SortColumn sortcolumn = new SortColumn(Column.getColumn(
					"PopupColumnCVMapping", "PRIORITY"), true);
			query.addSortColumn(sortcolumn);

			query.setCriteria(criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();

			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);

			while (dataSet.next()) {
				HashMap details = new HashMap();
				for (String columnName : COLUMNNAMES) {
					details.put(columnName, dataSet.getValue(columnName));
				}

				details.put("IS_UNIQUE_VALUE_COLUMN",
						dataSet.getValue("IS_UNIQUE_VALUE_COLUMN"));
				details.put("IS_UNIQUE_DISPLAY_COLUMN",
						dataSet.getValue("IS_UNIQUE_DISPLAY_COLUMN"));

				totalColumnList.add(details);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// Runs on both success and failure, releasing the data set and connection obtained
			// above.
			DBUtil.safeClose(dataSet, connection);
		}
		
		return totalColumnList;
	}
	
	/**
	 * Search the popup content based on entered search key
	 * 
	 * @param json
	 * @param searchKey
	 * @return
	 * @throws Exception
	 */
	public static JSONObject searchJSON(JSONObject json, String searchKey) throws Exception {

		JSONObject outputJson = new JSONObject();

		for (Iterator itr = json.keys(); itr.hasNext();) {
			String id = (String) itr.next();
			// Null values are skipped so that lowercasing below never runs on them.
			String value = json.isNull(id) ? null : json.getString(id);
			// Matching is a case-insensitive substring test: key "AB" keeps a value "Cable".
			if (value != null && value.toLowerCase().contains(searchKey.toLowerCase())) {
				outputJson.put(id, value);
			}
		}

		return outputJson;
	}
	
	/**
	 * Returns up to range entries of the popup content, starting at the
	 * 1-based position start
	 */
	public static JSONObject onNextData(JSONObject json, int start, int range)
			throws Exception {

		JSONObject outputJson = new JSONObject();

		boolean flag = false;
		int i = 1;
		int count = 0;

		for (Iterator itr = json.keys(); itr.hasNext();) {
			String id = (String) itr.next();

			// Positions count from 1 in the order json.keys() yields: with keys a, b, c, d, e,
			// start 3 and range 2, c and d are copied, then the flag drops and e is skipped.
			if (i == start) {
				flag = true;
			}

			if (flag) {
				String value = json.getString(id);
				outputJson.put(id, value);
				count = count + 1;
			}

			// The flag cannot turn on again here, because i has already passed start.
			if (count == range) {
				flag = false;
			}

			i = i + 1;
		}

		return outputJson;

	}
	
}
