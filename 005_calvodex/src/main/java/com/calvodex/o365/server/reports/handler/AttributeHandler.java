/*
 * Looks up report layout metadata by report ID: the result tables, their columns, the attribute
 * behind each column, and the visible column list after a user's overrides are applied. Every
 * method is static and shares no state, so they can be called in any order. Each one queries the
 * persistence layer or the relational API directly and builds a fresh result. All but
 * getColumnDetails catch every exception, print it and return whatever was gathered up to that
 * point, which may be empty. The shorter overloads fill in defaults: gathering-only tables are
 * included, and columnObject is null.
 */
package com.calvodex.o365.server.reports.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttributeHandler {

	/**
	 * Maps each result column name of one table in the report to the name of its attribute. The
	 * inner join on ATTRIB_ID drops any column that has no matching O365AttributeDetails row.
	 */
	public static Hashtable getTableAttributes(Long reportId, String tableName) {

		Hashtable attributes = new Hashtable();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			Table table = Table.getTable("O365ReportColumnDetails");

			// Basic Select Query
			SelectQuery query = new SelectQueryImpl(table);

			Join join = new Join(Table.getTable("O365ReportColumnDetails"), Table.getTable("O365AttributeDetails"), new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, Join.INNER_JOIN);
			query.addJoin(join);

			query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
			query.addSelectColumn(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"));

			Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL, false));

			query.setCriteria(crit);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);

			while (dataSet.next()) {
				String column = (String) dataSet.getValue("RESULT_COLUMN_NAME");
				String attributeName = (String) dataSet.getValue("ATTRIB_NAME");
				// A repeated column name keeps the last attribute read. Hashtable rejects null
				// keys and values, so a null name throws here; the catch then returns the map with
				// only the rows read so far.
				attributes.put(column,attributeName);
			}

		} catch (Exception e) {

			e.printStackTrace();
		} finally {

			// The dataset is closed before its connection. Each close has its own try, so a
			// failure closing one still lets the other close.
			try {
				if(dataSet != null){
					dataSet.close();

				}
			} catch (SQLException s) {
				s.printStackTrace();
			}

			try {
				if(connection != null){
					connection.close();
				}
			} catch (SQLException s) {
				s.printStackTrace();
			}
		}

		return attributes;
	}

	/**
	 * Passes true for includeGatheringTables, so gathering-only tables are part of the result.
	 */
	public static ArrayList<String> getTables(Long reportId, Boolean isUI) {
		return getTables(reportId, isUI, true);
	}

	public static ArrayList<String> getTables(Long reportId, Boolean isUI, Boolean includeGatheringTables) {

		ArrayList<String> tables = new ArrayList();

		Criteria crit = new Criteria(Column.getColumn("O365ReportTableDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);

		// These checks sit outside the try, so a null isUI or includeGatheringTables throws
		// NullPointerException to the caller. isUI true adds no IS_UI_ONLY filter, so both UI-only
		// and other tables come back.
		if(!isUI)
			crit = crit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "IS_UI_ONLY"), false, QueryConstants.EQUAL));

		if(!includeGatheringTables)
			crit = crit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "IS_GATHERING_ONLY"), false, QueryConstants.EQUAL));

		try {

			// No sort is requested here, unlike getTableDetails, so the names come back in
			// whatever order the persistence layer gives.
			DataObject obj = CommonUtil.getPersistence().get("O365ReportTableDetails", crit);

			if(!obj.isEmpty()) {
				
				Iterator iterator = obj.getRows("O365ReportTableDetails");
				Row r;

				while(iterator.hasNext()) {

					r = (Row) iterator.next();
					String tableName = (String) r.get("RESULT_TABLE_NAME");
					tables.add(tableName);
				}
			}

		}
		catch(Exception e) {

			e.printStackTrace();
		}

		return tables;

	}

	public static JSONArray getTableDetails(Long reportId, Boolean isUI) {

		return getTableDetails(reportId, isUI, true);
	}

	public static JSONArray getTableDetails(Long reportId, Boolean isUI, Boolean includeGatheringOnly){

		JSONArray tables = new JSONArray();

		Criteria crit = new Criteria(Column.getColumn("O365ReportTableDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);

		if(!isUI)
			crit = crit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "IS_UI_ONLY"), false, QueryConstants.EQUAL));

		if(!includeGatheringOnly)
			crit = crit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "IS_GATHERING_ONLY"), false, QueryConstants.EQUAL));

		try{

			DataObject obj = CommonUtil.getPersistence().get("O365ReportTableDetails", crit);

			// Rows are sorted by JOIN_ORDER so callers receive the tables in that order.
			obj.sortRows("O365ReportTableDetails", new SortColumn[] {new SortColumn("O365ReportTableDetails", "JOIN_ORDER", true)});

			if(!obj.isEmpty()){
				Iterator iterator = obj.getRows("O365ReportTableDetails");

				while(iterator.hasNext()){
					JSONObject table = new JSONObject();
					
					Row row = (Row) iterator.next();
					
					List<String> columns = row.getColumns();
					
					// A column whose value is null is left out of the JSON object, so a consumer
					// must treat a missing key as a null value.
					for(String col : columns){
						if(row.get(col) != null){
							table.put(col, row.get(col));
						}
					}

					tables.put(table);
				}
			}

		}
		catch(Exception e){

			e.printStackTrace();
		}

		return tables;


	}

	/**
	 * Lists result column names for one table of the report. With isUI true, only columns that are
	 * visible and not hidden are returned. Otherwise the filter is (table, report, attribute in
	 * the report's list, not hidden) OR (hidden, same report, same table). A hidden column
	 * therefore appears whatever attribute it maps to. Example: a hidden column whose attribute is
	 * not in the list is still returned, while the same column marked not hidden would be dropped.
	 */
	public static ArrayList getTableColumns(Long reportId, String tableName, Boolean isUI, DataObject columnObject) {
		ArrayList columns = new ArrayList();

		Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL, false);
		crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));

		if(isUI){

			crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), false, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_VISIBLE"), true, QueryConstants.EQUAL));
		}
		else{

			// The attribute IDs come from CommandHandler.getAttributes(reportId, false) and become
			// the IN list for ATTRIB_ID.
			List<Long> attribList = CommandHandler.getAttributes(reportId, false);
			Long[] attribs = attribList.toArray(new Long[attribList.size()]);

			crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "ATTRIB_ID"), attribs, QueryConstants.IN));
			crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), false, QueryConstants.EQUAL));

			// Hidden columns of the table are always included
			Criteria crit1 = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), true, QueryConstants.EQUAL);
			crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL, false));


			crit = crit.or(crit1);
		}

		try {

			Iterator iterator = null;

			// A non-empty DataObject from the caller is filtered in memory with the same criteria,
			// which saves a database read. Assigning to columnObject below changes only the local
			// reference, never the caller's object.
			if(columnObject != null && !columnObject.isEmpty()){

				iterator =  columnObject.getRows("O365ReportColumnDetails", crit);
			}
			else{
				columnObject = CommonUtil.getPersistence().get("O365ReportColumnDetails", crit);

				if(!columnObject.isEmpty())
					iterator = columnObject.getRows("O365ReportColumnDetails");
			}

			if(iterator != null){

				Row r;

				while(iterator.hasNext()) {

					r = (Row) iterator.next();
					String columnName = (String) r.get("RESULT_COLUMN_NAME");
					columns.add(columnName);
				}
			}

		}
		catch(Exception e) {

			e.printStackTrace();
		}

		return columns;
	}



	public static ArrayList getTableColumns(Long reportId, String tableName, Boolean isUI) {

		return getTableColumns(reportId, tableName, isUI, null);
	}

	/**
	 * Builds SELECT_COLUMNS, the distinct columns to query, and VISIBLE_COLUMNS, their display
	 * details. Unlike the other methods, it passes exceptions back to the caller.
	 */
	public static JSONObject getColumnDetails(Long reportId, Long userId, DataObject defaultColumns) throws Exception{

		JSONArray columns = new JSONArray();
		ArrayList<Column> selectColumns = new ArrayList();
		JSONObject columnDetails = new JSONObject();

		try{

			// When no defaults are passed in, hidden rows are excluded from the fetch. A
			// caller-supplied DataObject may still hold hidden rows; visible ones among them go
			// into SELECT_COLUMNS but never into VISIBLE_COLUMNS.
			if(defaultColumns == null || defaultColumns.isEmpty()){
				Criteria critC= new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
				critC = critC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), true, QueryConstants.NOT_EQUAL));
				defaultColumns = CommonUtil.getPersistence().get("O365ReportColumnDetails", critC);
			}

			Criteria critCus = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			critCus = critCus.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId , QueryConstants.EQUAL));

			DataObject customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns", critCus);

			if(!defaultColumns.isEmpty()){

				Iterator iterator = defaultColumns.getRows("O365ReportColumnDetails");

				Row r;
				Row indexRow;

				while(iterator.hasNext()){

					r = (Row) iterator.next();
					indexRow = r;
					// A null IS_HIDDEN or IS_VISIBLE throws on unboxing. The catch then passes
					// the exception on to the caller.
					boolean isHidden = (boolean) r.get("IS_HIDDEN");

					// A user's custom column settings override the defaults
					if(!customColumns.isEmpty()){

						// The user's rows are searched in memory by COLUMN_ID for each default
						// column.
						Criteria c = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), r.get("COLUMN_ID"), QueryConstants.EQUAL);
						Row row = customColumns.getRow("O365ReportCustomColumns", c);

						if(row != null){

							// Only IS_VISIBLE and COLUMN_INDEX are read from the custom row.
							// Names, table and display name always come from the default row.
							// Example: a default row with IS_VISIBLE true and a custom row with
							// false leaves that column out of both lists.
							indexRow = row;
						}
					}

					if((boolean) indexRow.get("IS_VISIBLE")){

						JSONObject columnParams = new JSONObject();
						String columnName = (String) r.get("RESULT_COLUMN_NAME");
						String columnDispName = (String) r.get("COLUMN_DISPLAY_NAME");
						String tableName = (String) r.get("RESULT_TABLE_NAME");

						// The alias joins table and column, for example table Users and column
						// Name give Users/Name. This keeps same-named columns from different
						// tables apart in the select.
						String columnAlias = tableName + "/" + columnName;

						columnParams.put("COLUMN_NAME",columnName);
						columnParams.put("COLUMN_ALIAS",columnAlias);
						columnParams.put("COLUMN_DISPLAY_NAME",columnDispName);
						columnParams.put("TABLE_NAME",tableName);
						columnParams.put("COLUMN_INDEX", (Long) indexRow.get("COLUMN_INDEX"));

						Column selectColumn = Column.getColumn(tableName, columnName, columnAlias);

						if(!selectColumns.contains(selectColumn)){

							selectColumns.add(selectColumn);
						}

						if(!isHidden){
							columns.put(columnParams);
						}
					}

				}
			}

			// The cast to Object picks put(String, Object) over put(String, Collection). The
			// ArrayList of Column objects is therefore stored as is rather than turned into a
			// JSONArray.
			columnDetails.put("SELECT_COLUMNS", (Object) selectColumns);
			columnDetails.put("VISIBLE_COLUMNS",columns);
		}
		catch(Exception e){

			e.printStackTrace();
			// The exception is rethrown after printing, so a caller never receives a partial
			// result from this method.
			throw e;
		}

		return columnDetails;
	}



}
