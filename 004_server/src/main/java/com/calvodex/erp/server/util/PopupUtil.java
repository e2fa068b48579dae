/*
 * Builds the column lists for popup views and pages or filters popup data held in a JSONObject. A
 * module name is mapped to a view id through ModulePopupViewMapping. The three column-list
 * wrappers all call getCVmappingColumnList, which joins column definitions to their per-view
 * mapping. That query picks rows by visibility value and the search flag and returns one map per
 * column in PRIORITY order. searchJSON and onNextData work on the same id-to-value JSON, one
 * filtering by substring and the other slicing it by position.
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

/**
 * Util class to fetch the popup view columns and page popup data.
 */
public class PopupUtil {

	public static Long getCVId(String moduleName) throws Exception{
		Long customViewId=null;
    	// Returns null when the module has no mapping row; query errors are thrown to the caller.
    	DataObject cvMappingDO = CommonUtil.getPersistence().get("ModulePopupViewMapping", new Criteria(Column.getColumn("ModulePopupViewMapping", "MODULE_NAME"), moduleName , 0));
    	Row cvRow = cvMappingDO.getRow("ModulePopupViewMapping");
    	if(cvRow!=null){
    		customViewId = (Long)cvRow.get("VIEW_ID");
    	}
    	return customViewId;
	}
	
	public static ArrayList getViewColumnList(Long cvId) throws Exception{
		// Both flags false: only visibility values 2 and 1 are accepted.
		return getCVmappingColumnList(cvId, false, false);
	}
	
	public static ArrayList getTotalColumnList(long cvId) throws Exception{
		// isTotal also accepts visibility value 4.
		return getCVmappingColumnList(cvId, true, false);
	}
	
	public static ArrayList getSearchColumnList(long cvId) throws Exception{
		// Accepts visibility values 2, 1 and 4, then keeps only columns whose SEARCHENABLED is
		// true.
		return getCVmappingColumnList(cvId, true, true);
	}
	
	public static ArrayList getCVmappingColumnList(Long cvId, boolean isTotal, boolean searchEnabled){
		String[] COLUMNNAMES = {"COLUMN_ID", "COLUMN_NAME", "DISPLAY_NAME", "TABLE_NAME", "TRANSFORMER_CLASS"};
		ArrayList totalColumnList	=	new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
					Table baseTable = Table.getTable("PopupColumnDefinition");
					Table joinTable = Table.getTable("PopupColumnCVMapping");
					SelectQuery query = new SelectQueryImpl(baseTable);
					for( String columnName : COLUMNNAMES ){
						query.addSelectColumn(Column.getColumn("PopupColumnDefinition", columnName));	
					}
					query.addSelectColumn(Column.getColumn("PopupColumnCVMapping","IS_UNIQUE_VALUE_COLUMN"));
					query.addSelectColumn(Column.getColumn("PopupColumnCVMapping","IS_UNIQUE_DISPLAY_COLUMN"));
					Join join = new Join(baseTable,joinTable,new String[]{"COLUMN_ID"},new String[]{"COLUMN_ID"},2);
					query.addJoin(join);
					Criteria criteria  = new Criteria(Column.getColumn("PopupColumnCVMapping", "VIEW_ID"), cvId, 0);
					Criteria visibleCritera = new Criteria(Column.getColumn("PopupColumnCVMapping", "VISIBLE"), 2L, 0);
					visibleCritera = visibleCritera.or(Column.getColumn("PopupColumnCVMapping", "VISIBLE"), 1L, 0);
					if( isTotal ) {
						visibleCritera = visibleCritera.or(Column.getColumn("PopupColumnCVMapping", "VISIBLE"), 4L, 0);
					}
					if(searchEnabled) {
						// The and is applied after every or, so the search flag constrains the
						// whole visibility group.
						visibleCritera = visibleCritera.and(Column.getColumn("PopupColumnCVMapping", "SEARCHENABLED"), true, 0);
						
					}
					criteria = criteria.and(visibleCritera);
					SortColumn sortcolumn = new SortColumn(Column.getColumn("PopupColumnCVMapping", "PRIORITY"), true);
					query.addSortColumn(sortcolumn);
					query.setCriteria(criteria);
					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					connection = relationalAPI.getConnection();
					// The query runs through RelationalAPI on a raw connection and DataSet, and
					// the finally block closes both even if iteration fails partway.
					dataSet = relationalAPI.executeQuery(query, connection);
					while (dataSet.next()) {
						// Each map holds the five definition columns plus the two uniqueness
						// flags; an error partway returns the maps built so far.
						HashMap details = new HashMap();
						for( String columnName : COLUMNNAMES ){
							details.put(columnName, dataSet.getValue(columnName));
						}
						details.put("IS_UNIQUE_VALUE_COLUMN", dataSet.getValue("IS_UNIQUE_VALUE_COLUMN"));
						details.put("IS_UNIQUE_DISPLAY_COLUMN", dataSet.getValue("IS_UNIQUE_DISPLAY_COLUMN"));
						totalColumnList.add(details);
					}
		} catch (Exception exp) {
			exp.printStackTrace();
		}finally{
			DBUtil.safeClose(dataSet, connection);
		}
		return totalColumnList;
	}
	
	public static JSONObject searchJSON( JSONObject json, String searchKey ) throws Exception {
		JSONObject outputJson = new JSONObject();
		Iterator itr = json.keys();
		while( itr.hasNext() ){
			String id =  (String) itr.next();
			String value = json.optString( id, null);
			// Matching is a case-insensitive substring test on values only; keys whose value
			// optString yields as null are skipped.
			if(value != null && value.toLowerCase().contains(searchKey.toLowerCase())){
				outputJson.put(id, value);
			}
		}
		return outputJson;
	}
	
	public static JSONObject onNextData( JSONObject json, int start, int range ) throws Exception{
		JSONObject outputJson = new JSONObject();
		boolean flag = false;
		// Counting is 1-based in the order json.keys() yields. With keys k1 to k5, start 3 and
		// range 2, k3 and k4 are copied; when count reaches 2 the flag clears, so k5 is skipped.
		int i = 1, count  = 0;
		Iterator itr = json.keys();
		while( itr.hasNext() ){
			String id =  (String) itr.next();
			if ( i == start ){
				flag = true;
			}
			if( flag ){
				String value = json.optString(id, null);
				outputJson.put(id, value);
				count = count + 1;
			}
			// With range 0, count is 1 after the first copy and never equals 0 again, so every key
			// from start onward is copied; a start below 1 or past the last key yields an empty
			// object.
			if ( count == range ){
				flag = false;
			}
			i = i + 1;
		}
		return outputJson;
	}
}
