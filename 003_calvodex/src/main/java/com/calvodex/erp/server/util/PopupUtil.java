/*
 * Reads popup-view configuration from the database and filters or pages JSON key/value data for
 * popups. getCVId maps a module name to its VIEW_ID. That id feeds getViewColumnList or
 * getTotalColumnList, which both delegate to getCVmappingColumnList and differ only in whether
 * mapping rows with VISIBLE 4 are included. searchJSON and onNextData work only on the JSONObject
 * passed in and share no state with the query methods or with each other.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
		/**
		 * Returns null when no ModulePopupViewMapping row matches moduleName.
		 */
		public static Long getCVId(String moduleName) throws Exception {
			Long customViewId = null;
			DataObject cvMappingDO = CommonUtil.getPersistence().get("ModulePopupViewMapping",
					new Criteria(Column.getColumn("ModulePopupViewMapping", "MODULE_NAME"), moduleName, 0));
			Row cvRow = cvMappingDO.getRow("ModulePopupViewMapping");
			if (cvRow != null) {
				customViewId = (Long)cvRow.get("VIEW_ID");
			}
			return customViewId;
		}
		
		public static ArrayList getViewColumnList(Long cvId) throws Exception {
			return getCVmappingColumnList(cvId, false);
		}
		
		/**
		 * Takes a primitive long that is boxed for the shared query, so unlike getViewColumnList
		 * it cannot receive null.
		 */
		public static ArrayList getTotalColumnList(long cvId) throws Exception {
			return getCVmappingColumnList(cvId, true);
		}
		
		/**
		 * Builds one HashMap per mapping row of cvId, in PRIORITY order. Each map is keyed by the
		 * five PopupColumnDefinition names plus IS_UNIQUE_VALUE_COLUMN and
		 * IS_UNIQUE_DISPLAY_COLUMN. Any exception is printed and swallowed, so callers get an
		 * empty or partly filled list rather than an error.
		 */
		public static ArrayList getCVmappingColumnList(Long cvId, boolean isTotal) {
			String COLUMNNAMES[] = {"COLUMN_ID", "COLUMN_NAME", "DISPLAY_NAME", "TABLE_NAME", "TRANSFORMER_CLASS"};
			ArrayList totalColumnList = new ArrayList();
			Connection connection = null;
			DataSet dataSet = null;
			try {
				Table baseTable 	= Table.getTable("PopupColumnDefinition");
				Table joinTable 	= Table.getTable("PopupColumnCVMapping");
				SelectQuery query 	= new SelectQueryImpl(baseTable);
				for (String columnName : COLUMNNAMES) {
					query.addSelectColumn(Column.getColumn("PopupColumnDefinition", columnName));					
				}
				query.addSelectColumn(Column.getColumn("PopupColumnCVMapping", "IS_UNIQUE_VALUE_COLUMN"));
				query.addSelectColumn(Column.getColumn("PopupColumnCVMapping", "IS_UNIQUE_DISPLAY_COLUMN"));
				// Definition rows are paired with their mapping rows through COLUMN_ID. This lets
				// the mapping table's VIEW_ID, VISIBLE and PRIORITY filter and order the
				// definitions.
				Join join  = new Join(baseTable, joinTable, new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 2);
				query.addJoin(join);
				Criteria criteria =  new Criteria(Column.getColumn("PopupColumnCVMapping", "VIEW_ID"), cvId, 0);
				// Rows pass when VISIBLE is 1 or 2, and also when it is 4 if isTotal is set. This
				// group is then ANDed with the view match, giving VIEW_ID = cvId AND VISIBLE in
				// the allowed set.
				Criteria visibleCritera = new Criteria(Column.getColumn("PopupColumnCVMapping", "VISIBLE"), 
						 2L, 0);
				visibleCritera = visibleCritera.or(Column.getColumn("PopupColumnCVMapping", "VISIBLE"),  
						 1L, 0);
				if (isTotal) {
					visibleCritera = visibleCritera.or(Column.getColumn("PopupColumnCVMapping", "VISIBLE"),  
							4L, 0);
				}
				criteria = criteria.and(visibleCritera);
				SortColumn sortcolumn = new SortColumn(Column.getColumn("PopupColumnCVMapping", "PRIORITY"), true);
				query.addSortColumn(sortcolumn);
				query.setCriteria(criteria);
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection 					= relationalAPI.getConnection();
				dataSet 					= relationalAPI.executeQuery(query, connection);
				while (dataSet.next()) {
					HashMap details = new HashMap();
					for (String columnName : COLUMNNAMES) {
						details.put(columnName, dataSet.getValue(columnName));
					}
					details.put("IS_UNIQUE_VALUE_COLUMN", dataSet.getValue("IS_UNIQUE_VALUE_COLUMN"));
					details.put("IS_UNIQUE_DISPLAY_COLUMN", dataSet.getValue("IS_UNIQUE_DISPLAY_COLUMN"));
					totalColumnList.add(details);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closing in finally releases the data set and connection even when the query
				// fails part way.
				DBUtil.safeClose(dataSet, connection);
			}
			return totalColumnList;
		}
		
		/**
		 * Keeps each entry whose value contains searchKey, ignoring case; keys are not searched.
		 * An empty searchKey keeps every entry, since every string contains the empty string.
		 */
		public static JSONObject searchJSON(JSONObject json, String searchKey) throws Exception {
			JSONObject outputJson = new JSONObject();
			Iterator itr = json.keys();
			while (itr.hasNext()) {				
				String id     = (String)itr.next();
				String value  = json.getString(id);
				if (value.toLowerCase().contains(searchKey.toLowerCase())) {
					outputJson.put(id, value);
				}			
			}
			return outputJson;
		}
		
		/**
		 * Copies up to range entries, starting at the 1-based position start and counting
		 * positions in the order json.keys() yields them. Example: with keys k1..k5, start 3 and
		 * range 2, i=3 sets flag and copies k3 (count 1), then i=4 copies k4 (count 2) and clears
		 * flag, so k5 is skipped. A start below 1 or past the last key gives an empty result.
		 */
		public static JSONObject onNextData(JSONObject json, int start, int range) throws Exception {
			JSONObject outputJson 	= new JSONObject();
			boolean flag 			= false;
			int i 					= 1;
			int count               = 0;
			Iterator itr = json.keys();
			while (itr.hasNext()) {				
				String id     = (String)itr.next();				
				if (i == start) {
					flag      = true;
				}
				if (flag) {
					String value  = json.getString(id);
					outputJson.put(id, value);
					count++;
				}
				// Once count reaches range, flag stays false for the rest of the loop because i
				// never equals start again.
				if (count == range) {
					flag            = false;
				}
				i++;
			}	
			return outputJson;
		}
}
