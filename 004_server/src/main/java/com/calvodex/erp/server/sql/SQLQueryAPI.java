/*
 * Builds report SQL text from stored query templates by replacing ${...} placeholders. For a
 * custom view, getSQLString and getSQLCountString read the template row for the view id from a
 * DataObject. They expand union subqueries across the physical tables resolved for a logical
 * table, apply group-by, column, sort and limit handling, and finish with getSQLCustomString. That
 * method turns many placeholders into $$${name}$$ markers and records each value and its type in a
 * JSON object, which it writes back under "parameterizedTable" into the map returned by
 * ReportParamsUtil.getRetrivedInputValues. The DataObject-driven builders catch and print
 * exceptions, while getSQLCustomString, expandUnionQuery and the two-argument getSQLString do not
 * catch them.
 */
package com.calvodex.erp.server.sql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditReportConfigView;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.util.ReportParamsUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.MailboxPermUtil;
import com.calvodex.erp.server.util.MetaTableHandler;
import com.calvodex.erp.server.util.ObjectUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SQLQueryAPI {
	/**
	 * Group 1 captures the logical table name between "${TABLE:" and the first "}", so
	 * "${TABLE:Foo}" yields "Foo"; expandUnionQuery uses it.
	 */
	private static Pattern tableNamePattern = Pattern.compile("\\$\\{TABLE:([^\\}]*)\\}");
	/**
	 * Same capture for "${MONITORTABLE:...}" tokens, which are swapped for a single physical table
	 * rather than expanded into a union.
	 */
	private static Pattern monitortableNamePattern = Pattern.compile("\\$\\{MONITORTABLE:([^\\}]*)\\}");
	
	/**
	 * Joins the per-column fragments with ", ", so entries {TABLEALIAS=M, COLUMNNAME=SIZE,
	 * COLUMNALIAS=Size} and {COLUMNNAME=NAME} give "M.SIZE as Size, NAME". A null list throws
	 * inside the try after columnString was set to "", so the fallback below still applies.
	 */
	public static String getVisibleColumnQueryString(List<Map<String, Object>> columnList) {
		String columnString = null;
		try {
			columnString = "";
			for (Object object : columnList) {
				Map<String, Object> columnDetailsMap = (Map) object;

				if(!columnString.equals(""))
				{
					columnString = columnString + ", ";
				}

				columnString = columnString + getColumnQueryString(columnDetailsMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty list, or a failure before the first column, selects every column with "*".
		if(columnString == null || columnString.equals(""))
		{
			columnString = "*";
		}
		return columnString;
	}

	/**
	 * Prefixes the table alias with a dot and appends " as alias" only when those keys are
	 * non-null; with only COLUMNNAME=ID the result is just "ID".
	 */
	private static String getColumnQueryString(Map<String, Object> columnDetailsMap) {
		String colStr = "";
		try {
			String tableAlias = (String)columnDetailsMap.get("TABLEALIAS");
			String columnName = (String)columnDetailsMap.get("COLUMNNAME");
			String columnAlias = (String)columnDetailsMap.get("COLUMNALIAS");
			if(tableAlias != null)
			{
				colStr = tableAlias + ".";
			}
			colStr = colStr + columnName;
			if(columnAlias != null)
			{
				colStr = colStr.concat (" as "+columnAlias);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return colStr;
	}

	/**
	 * Builds the count query for a view from COUNT_SQL_STRING. Union count text comes either from
	 * the row's own UNION_COUNT_SQL_STRING or from matching UnionSQLQuery rows. The result is
	 * returned only after getSQLCustomString has filled the remaining placeholders; any exception
	 * makes the result null.
	 */
	public static String getSQLCountString(DataObject dataObject, Long cvId, String searchCriteria, Map<String, String> inputValues, String filterCriteria) 
	{
		String constructedSQL = null;
		try 
		{
			Criteria criteria = new Criteria(Column.getColumn("SQLQuery","CV_ID"),cvId,QueryConstants.EQUAL);

			// With no SQLQuery rows at all, nothing is built and null is returned.
			if(dataObject.size("SQLQuery") > 0)
			{
				Row row = dataObject.getRow("SQLQuery", criteria);
				String unionCountQuery = null; 
				constructedSQL  = (String)row.get("COUNT_SQL_STRING");
				
				// GROUPBYUSED is unboxed in the if below, so a null value throws and the method
				// returns null.
				Boolean group_by_used  = (Boolean)row.get("GROUPBYUSED");
				unionCountQuery = (String)row.get("UNION_COUNT_SQL_STRING");
				Long query_id = (Long)row.get("QUERY_ID");
				// A single inline union template on the SQLQuery row takes priority over the
				// separate UnionSQLQuery rows.
				if (unionCountQuery != null) {
					// isMultipleTable must be present in inputValues; a missing entry throws here
					// and the method returns null.
					String isMultipleTable = inputValues.get("isMultipleTable");
					
					if(isMultipleTable.equalsIgnoreCase("true")) {
						String appendTableName = inputValues.get("tableName");
						if (appendTableName != null) {
							// Locates the first "${TABLE:" token and its closing brace so the
							// tableName suffix can be spliced just before the brace, turning
							// "${TABLE:X}" into "${TABLE:Xsuffix}" before the table lookup.
							int fromIndex = unionCountQuery.indexOf("${TABLE:");
							int index = unionCountQuery.indexOf("}", fromIndex);
							String unionQueryTable = unionCountQuery.substring(fromIndex, index).toLowerCase();
							// In this inline branch the suffix is applied only when the token
							// names distgrouprcvdtraf (case-insensitive) and not
							// distgroupsenttraf.
							if (!(unionQueryTable.contains("distgroupsenttraf")) && unionQueryTable.contains("distgrouprcvdtraf")){
								String newUnionQuery = unionCountQuery.substring(0, index) + appendTableName + unionCountQuery.substring( index);
								unionCountQuery = newUnionQuery;
							}
						}
					}
					// Expansion yields "a ) union all ( b", so wrapping in "( ... )" makes a
					// balanced "( a ) union all ( b )" subquery.
					unionCountQuery = SQLQueryAPI.expandUnionQuery(unionCountQuery, inputValues);
					unionCountQuery = "( " + unionCountQuery + " )";
					if(constructedSQL.indexOf("${UNION_COUNT_QUERY}") != 1) {
						constructedSQL = constructedSQL.replace("${UNION_COUNT_QUERY}", unionCountQuery);
					}
				} else {
					// To iterate the Union sql tables
					criteria = new Criteria(Column.getColumn("UnionSQLQuery","QUERY_ID"),query_id,QueryConstants.EQUAL);
					// Each UnionSQLQuery row with this QUERY_ID carries its own template and
					// REPLACE_WORD, so several distinct union subqueries can be injected into one
					// count query.
					Iterator<Row> rows  = dataObject.getRows("UnionSQLQuery",criteria);
					while(rows.hasNext())
					{
						Row row1  = rows.next();
						unionCountQuery = (String)row1.get("UNION_COUNT_SQL_STRING");
						
						String isMultipleTable = inputValues.get("isMultipleTable");
						String replaceWord = (String)row1.get("REPLACE_WORD");
							
						if(isMultipleTable.equalsIgnoreCase("true")) {
							String appendTableName = inputValues.get("tableName");
							if (appendTableName != null) {
								// Unlike the inline branch, here the tableName suffix is appended
								// to the first table token without checking the table name.
								int fromIndex = unionCountQuery.indexOf("${TABLE:");
								int index = unionCountQuery.indexOf("}", fromIndex);
								String newUnionQuery = unionCountQuery.substring(0, index)+appendTableName+unionCountQuery.substring( index);
								unionCountQuery = newUnionQuery;
							}
						}
						
						unionCountQuery = SQLQueryAPI.expandUnionQuery(unionCountQuery,inputValues);
						unionCountQuery = "( " + unionCountQuery + " )";

						if(constructedSQL.indexOf(replaceWord) != 1) {
							constructedSQL = constructedSQL.replace(replaceWord, unionCountQuery);
						}
					}
				}

				// When grouping is used, the query generator rewrites the text with the stored
				// GROUP_BY clause to produce a count over the grouped query.
				if(group_by_used){
					QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
					String group_by  = (String)row.get("GROUP_BY");
					constructedSQL  = queryGenerator.getCountSQL(constructedSQL,group_by);
				}

				// Custom substitution runs last, after union text is inlined, so placeholders
				// inside the union templates are also filled.
				constructedSQL = getSQLCustomString(constructedSQL, searchCriteria, inputValues, filterCriteria);
				EmpUtil.emplog(2, "SQLQueryAPI: getSQLCountString: SQL Count String : "+constructedSQL);
			}
		} catch (Exception e) {
			e.printStackTrace();
			constructedSQL = null;
		}
		return constructedSQL;
	}

	/**
	 * Builds the data query for a view from SQL_STRING, expanding union templates the same way as
	 * the count variant. It checks the requested sort column, then fills columns, grouping, IDs
	 * and custom placeholders through the private overload. The final text passes through the
	 * query generator's escapeQuery; any exception yields null.
	 */
	public static String getSQLString(DataObject dataObject, Long cvId, String searchCriteria, Map<String, String> inputValues, String filterCriteria, Map<String, Object> addionalSQLPropsMap, List<Map<String, Object>> columnList) {
		String constructedSQL = null;
		try {
			String group_by = null;
			Criteria criteria = new Criteria(Column.getColumn("SQLQuery","CV_ID"),cvId,QueryConstants.EQUAL);
			if(dataObject.size("SQLQuery") > 0)
			{
				Row row = dataObject.getRow("SQLQuery", criteria);
				constructedSQL  = (String)row.get("SQL_STRING");
				Boolean group_by_used = (Boolean)row.get("GROUPBYUSED");
				Long query_id  = (Long)row.get("QUERY_ID");
				String unionSQLQuery = null;
				unionSQLQuery = (String)row.get("UNION_SQL_STRING");
				// The inline UNION_SQL_STRING replaces ${UNION_QUERY}; the same distgrouprcvdtraf
				// suffix rule as the count variant applies.
				if (unionSQLQuery != null) {
					String isMultipleTable = inputValues.get("isMultipleTable");
					if(isMultipleTable.equalsIgnoreCase("true")) {
						String appendTableName = inputValues.get("tableName");
						if (appendTableName != null) {
							int fromIndex = unionSQLQuery.indexOf("${TABLE:");
							int index = unionSQLQuery.indexOf("}", fromIndex);
							String unionQueryTable = unionSQLQuery.substring(fromIndex, index).toLowerCase();
							if (!(unionQueryTable.contains("distgroupsenttraf")) && unionQueryTable.contains("distgrouprcvdtraf")){
								String newUnionQuery = unionSQLQuery.substring(0, index) + appendTableName + unionSQLQuery.substring( index);
								unionSQLQuery = newUnionQuery;
							}
						}
					}
					unionSQLQuery = SQLQueryAPI.expandUnionQuery(unionSQLQuery, inputValues);
					unionSQLQuery = "( " + unionSQLQuery + " )";
					if(constructedSQL.indexOf("${UNION_QUERY}") != 1) {
						constructedSQL = constructedSQL.replace("${UNION_QUERY}", unionSQLQuery);
					}
				}
				else
				{
					criteria = new Criteria(Column.getColumn("UnionSQLQuery","QUERY_ID"),query_id,QueryConstants.EQUAL);    
					// To iterate the Union sql tables
					Iterator<Row> rows  = dataObject.getRows("UnionSQLQuery",criteria);
					// Each UnionSQLQuery row replaces its own REPLACE_WORD token in the main query
					// with its expanded, parenthesised union.
					while(rows.hasNext()) {
						Row row1  = rows.next();
						unionSQLQuery = (String)row1.get("UNION_SQL_STRING");
						
						String isMultipleTable = inputValues.get("isMultipleTable");
						String replaceWord = (String)row1.get("REPLACE_WORD");
							
						if(isMultipleTable.equalsIgnoreCase("true")) {
							String appendTableName = inputValues.get("tableName");
							if (appendTableName != null) {
								int fromIndex = unionSQLQuery.indexOf("${TABLE:");
								int index = unionSQLQuery.indexOf("}", fromIndex);
								String newUnionQuery = unionSQLQuery.substring(0, index)+appendTableName+unionSQLQuery.substring( index);
								unionSQLQuery = newUnionQuery;
							}
						}
						
						unionSQLQuery = SQLQueryAPI.expandUnionQuery(unionSQLQuery,inputValues);
						unionSQLQuery = "( " + unionSQLQuery + " )";

						if(constructedSQL.indexOf(replaceWord) != 1) {
							constructedSQL = constructedSQL.replace(replaceWord, unionSQLQuery);
						}
					}
				}

				// group_by stays null unless the flag is set, which tells the private overload to
				// leave ${GROUP_BY} alone.
				if(group_by_used){
					group_by  = (String)row.get("GROUP_BY");  
				}

				// The sort column from the caller is kept only if it matches an alias or name in
				// the view's SQL column list; otherwise the map entry is set to null so the limit
				// query gets no unknown sort column.
				if (addionalSQLPropsMap != null && !addionalSQLPropsMap.isEmpty()) {
					String sortColumn = (String) addionalSQLPropsMap.get("sortColumn");
					List<Map<String, Object>> sqlColumnList = null;

					sqlColumnList = CustomViewAPI.getColumnListForSQL(dataObject, cvId, inputValues);

					if (checkColumnExists(sqlColumnList, sortColumn)){
						addionalSQLPropsMap.put("sortColumn", sortColumn);
					} else {
						addionalSQLPropsMap.put("sortColumn", null);
					}
				}
				// The column list from the caller, not the view's full SQL column list, decides
				// what ${COLUMNS} becomes.
				String columnString = getVisibleColumnQueryString(columnList);
				constructedSQL = getSQLString(constructedSQL, columnString, searchCriteria, inputValues, filterCriteria, addionalSQLPropsMap, group_by); 				
				QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
				constructedSQL = queryGenerator.escapeQuery(constructedSQL);
			}
		} catch (Exception e) {
			e.printStackTrace();
			constructedSQL = null;
		}
		return constructedSQL;
	}

	/**
	 * Case-insensitive match against either COLUMNALIAS or COLUMNNAME; returns at the first hit.
	 */
	public static boolean checkColumnExists(List<Map<String, Object>> sqlColumnList, String sortColumn){
		for (Map<String, Object> columnDetails : sqlColumnList) {
			// String.valueOf turns a missing key into the text "null", and a null sortColumn never
			// matches, so a null sort column returns false.
			if ((String.valueOf(columnDetails.get("COLUMNALIAS")).equalsIgnoreCase(sortColumn))
					|| (String.valueOf(columnDetails.get("COLUMNNAME")).equalsIgnoreCase(sortColumn))) {
				return  true;
			}
		}
		return false;
	}

	/**
	 * Count query that also fills ${COLUMNS}, for count templates that select columns. If the
	 * five-argument overload returns null, the indexOf call below throws and null is returned.
	 */
	public static String getSQLCountString(DataObject dataObject, Long cvId,String searchCriteria, Map<String, String> inputValues, String filterCriteria,List<Map<String, Object>> columnList) {
		String constructedSQL = null;
		String group_by = null;
		try 
		{
			if(dataObject.size("SQLQuery") > 0) {
				constructedSQL = getSQLCountString(dataObject, cvId, searchCriteria, inputValues, filterCriteria);
				if(constructedSQL.indexOf("${COLUMNS}") != 1)
				{
					String columnString = getVisibleColumnQueryString(columnList);
					// The column text goes through getSQLCustomString before insertion, so
					// placeholders inside column expressions are also resolved.
					columnString = getSQLCustomString(columnString,searchCriteria, inputValues, filterCriteria);
					constructedSQL = constructedSQL.replace("${COLUMNS}", columnString);
				}
				EmpUtil.emplog(2, "SQLQueryAPI: getSQLCountString: SQL Count String : "+constructedSQL);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return constructedSQL;
	}

	/**
	 * Fills the data query in a fixed order: columns, grouping, server and database ID lists,
	 * custom placeholders, then the limit wrapper. The custom pass runs before the limit wrapper,
	 * so the query generator receives fully substituted text.
	 */
	private static  String getSQLString(String constructedSQL, String columnString, String searchCriteria, Map<String, String> inputValues, String filterCriteria, Map<String, Object> addionalSQLPropsMap, String group_by) {
		try
		{
			if(constructedSQL.indexOf("${COLUMNS}") != 1)
			{
				constructedSQL = constructedSQL.replace("${COLUMNS}", columnString);
			}
			if(group_by != null)
			{
				// A stored GROUP_BY of "A.X" becomes " GROUP BY A.X" in place of ${GROUP_BY}.
				constructedSQL = constructedSQL.replace("${GROUP_BY}", " GROUP BY "+group_by);
			}

			// The objectId input must parse as a long when ${ServerIDs} or ${DatabaseIDs} appears;
			// a parse failure yields null.
			if(constructedSQL.indexOf("${ServerIDs}") != -1){
				constructedSQL = constructedSQL.replace("${ServerIDs}", ""+DashboardUtil.getServerIds(Long.parseLong((inputValues.get("objectId"))))+" ");
			}
			if(constructedSQL.indexOf("${DatabaseIDs}") != -1){
				constructedSQL = constructedSQL.replace("${DatabaseIDs}", ""+DashboardUtil.getDatabaseIds(Long.parseLong((inputValues.get("objectId"))))+" ");
			}
			constructedSQL = getSQLCustomString(constructedSQL, searchCriteria, inputValues, filterCriteria);
			// The limit query is built only when extra props were supplied; the column string is
			// added to that same map so the query generator can use it.
			if (addionalSQLPropsMap != null && !addionalSQLPropsMap.isEmpty()) {
				addionalSQLPropsMap.put("columnString", columnString);
				QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
				constructedSQL = queryGenerator.getLimitQuery(constructedSQL,addionalSQLPropsMap);
			}
			EmpUtil.emplog(2, "SQLQueryAPI: getSQLString: SQL String : "+constructedSQL);
		}catch (Exception e) {
			e.printStackTrace();
			constructedSQL = null;
		}
		return constructedSQL;
	}
	/**
	 * Fills dashboard placeholders by direct text insertion, with no parameter markers. Only the
	 * first ${MONITORTABLE:...} name is resolved, using orgId, which must then parse as a long.
	 * Exceptions propagate to the caller.
	 */
	public static String getSQLString(String constructedSQL, Map<String, String> inputValues) throws Exception
	{
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		Matcher match = monitortableNamePattern.matcher(constructedSQL);
		if(match.find()) {
			String queryTableName = match.group(1);
			String tableName = DashboardUtil.getOriginalTable(queryTableName,Long.parseLong(inputValues.get("orgId")));
			constructedSQL = constructedSQL.replace("${MONITORTABLE:"+queryTableName+"}", tableName);
		}

		if(constructedSQL.indexOf("${DashboardObjectId}") != 1)
		{
			// The dashboard object id is inserted wrapped in single quotes and padded with spaces.
			constructedSQL = constructedSQL.replace("${DashboardObjectId}", " \'"+inputValues.get("DashboardObjectId")+"\' ");
		}

		if(constructedSQL.indexOf("${orgId}") != 1)
		{
			constructedSQL = constructedSQL.replace("${orgId}", " "+inputValues.get("orgId")+" ");
		}
		if(constructedSQL.indexOf("${FROM}") != 1)
		{
			constructedSQL = constructedSQL.replace("${FROM}", queryGenerator.getTime(inputValues.get("FROM"),null));
		}
		if(constructedSQL.indexOf("${TO}") != 1)
		{
			constructedSQL = constructedSQL.replace("${TO}", queryGenerator.getTime(inputValues.get("TO"),null));
		}
		if(constructedSQL.indexOf("${inputDate}") != 1)
		{
			// inputDate is read as a year-month-day value; " 00:00:00" is appended so the
			// generator formats midnight of that day.
			constructedSQL = constructedSQL.replace("${inputDate}", queryGenerator.getTime(inputValues.get("inputDate")+" 00:00:00","yyyy-MM-dd 00:00:00"));
		}
		if(constructedSQL.indexOf("${STATUS}") != 1)
		{
			constructedSQL = constructedSQL.replace("${STATUS}", " "+inputValues.get("STATUS")+" ");
		}
		if(constructedSQL.indexOf("${objectId}") != 1)
		{
			// The ${objectId} value is read from the "ObjectId" key, capital O, not "objectId".
			constructedSQL = constructedSQL.replace("${objectId}",  " "+inputValues.get("ObjectId")+" ");
		}
		if(constructedSQL.indexOf("${RESULT}") != 1)
		{
			constructedSQL = constructedSQL.replace("${RESULT}",  " "+inputValues.get("RESULT")+" ");
		}

		return constructedSQL;		
	}

	/**
	 * Resolves shared placeholders, then binds each input key that appears in the text. Values are
	 * moved into the parameterizedTable JSON as name plus name_type entries, and the SQL keeps
	 * $$${name}$$ markers in their place. Keys without a typed rule are inserted as raw text.
	 * Exceptions such as a non-numeric Int value propagate to the caller.
	 */
	public static  String getSQLCustomString(String originalConstructedSQL, String searchCriteria, Map<String, String> inputValues, String filterCriteria) throws Exception{
		String finalconstructedSQL = "";
		String constructedSQL = "";
		String value=null;
		String val=null;
		String key=null;
		int i=0;
		String sqlString = originalConstructedSQL; 
		Iterator iterator = null;
		// inputValues is replaced by the map this call returns; bindings are written into that
		// map, not necessarily the caller's.
		inputValues = ReportParamsUtil.getRetrivedInputValues(inputValues);
		// The existing parameterizedTable entry is parsed as a JSON object and extended, so
		// bindings from an earlier pass on the same map are kept.
		JSONObject parameterizedTable = new JSONObject(inputValues.get("parameterizedTable"));

		// An empty or null search criteria becomes the neutral predicate 1=1 so the WHERE clause
		// stays valid.
		if(searchCriteria != null && !searchCriteria.isEmpty())
		{
			constructedSQL = sqlString.replace("${SCRITERIA}", searchCriteria);
		}
		else
		{
			constructedSQL = sqlString.replace("${SCRITERIA}", "1=1");
		}
		// Only the first ${MONITORTABLE:...} occurrence name is resolved; orgId must parse as a
		// long here.
		Matcher match = monitortableNamePattern.matcher(constructedSQL);
		if(match.find()) {
			String queryTableName = match.group(1);
			String tableName = DashboardUtil.getOriginalTable(queryTableName,Long.parseLong(inputValues.get("orgId")));
			constructedSQL = constructedSQL.replace("${MONITORTABLE:"+queryTableName+"}", tableName);
		}

		// The input data id is found through three lookups: report config from reportId, input id
		// from that config, then input data id for that input with category 3.
		if(constructedSQL.contains("${INPUT_DATA_ID}")) {
			Long reportConfigId = AuditReportConfigView.getReportConfigId(Long.valueOf(inputValues.get("reportId")));
			Long inputId = AuditCategoryHandler.getinputid(reportConfigId);
			Long inputDataId = AuditCategoryHandler.getinputdataid(inputId, 3L);
			constructedSQL = constructedSQL.replace("${INPUT_DATA_ID}", String.valueOf(inputDataId));
			
		}
		if(constructedSQL.indexOf("${SELECTEDTAB}") != 1){
			// Both markers receive the same tab text except for the casing rule below, so
			// "monitoring" binds ${SELECTEDTAB}=monitoring and ${SELECTEDTAB1}=Monitoring,
			// matching either stored casing.
			if(inputValues.get("selectedTab") != null){
				value = " (AUDAlertProfile.MODULE_NAME = '$$${SELECTEDTAB}$$' OR AUDAlertProfile.MODULE_NAME = '$$${SELECTEDTAB1}$$') ";
				String selectedTab = inputValues.get("selectedTab");
				String selectedTab1 = inputValues.get("selectedTab");
				if(selectedTab.equals("monitoring")) {
					selectedTab1 = "Monitoring";
				} else if(selectedTab.equals("audit")) {
					selectedTab1 = "Audit";
				}
				parameterizedTable.put("${SELECTEDTAB}", selectedTab);
				parameterizedTable.put("${SELECTEDTAB}_type", "String");
				
				parameterizedTable.put("${SELECTEDTAB1}", selectedTab1);
				parameterizedTable.put("${SELECTEDTAB1}_type", "String");
				
				constructedSQL = constructedSQL.replace("${SELECTEDTAB}", value);
	
			}else{
				constructedSQL = constructedSQL.replace("${SELECTEDTAB}", " 1=1 ");
			}
		}
		
		if(constructedSQL.indexOf("${DELEGATEDALERTPROFILEID}") != 1){
			if(inputValues.containsKey("delegatedAlertProfiles")){
				String condition = "AUDAlertProfile.ALERT_PROFILE_ID in ($$${DELEGATEDALERTPROFILEID}$$)";
				String delegatedAlertProfileIds = inputValues.get("delegatedAlertProfiles");
				// Brackets are stripped from a list's text form, so "[3, 7]" is bound as "3, 7"
				// with type IntArray.
				value = delegatedAlertProfileIds.replace("[", "").replace("]", "");
				parameterizedTable.put("${DELEGATEDALERTPROFILEID}", value);
				parameterizedTable.put("${DELEGATEDALERTPROFILEID}_type", "IntArray");
				
				constructedSQL = constructedSQL.replace("${DELEGATEDALERTPROFILEID}", condition);
			}
		}
		// A null filter becomes 1=1; unlike search criteria, an empty string filter is inserted as
		// is.
		if(filterCriteria != null)
		{
			constructedSQL = constructedSQL.replace("${FILTER}", filterCriteria);
		}else{
			constructedSQL = constructedSQL.replace("${FILTER}", "1=1");
		}

		// The three mailbox right ids are looked up by name only when ${FULLACCESS} appears;
		// ${SENDAS} and ${SENDONBEHALF} are replaced in the same block.
		if(constructedSQL.contains("${FULLACCESS}")){
			constructedSQL = constructedSQL.replace("${FULLACCESS}", ""+MailboxPermUtil.getPrimaryID("MailboxRights", "RIGHTS_ID", "RIGHTS", "FullAccess"));
			constructedSQL = constructedSQL.replace("${SENDAS}", ""+MailboxPermUtil.getPrimaryID("MailboxRights", "RIGHTS_ID", "RIGHTS", "SendAs"));
			constructedSQL = constructedSQL.replace("${SENDONBEHALF}", ""+MailboxPermUtil.getPrimaryID("MailboxRights", "RIGHTS_ID", "RIGHTS", "SendOnBehalf"));

		}

		// loop process to execute the dynamic values 
		if(inputValues != null && !inputValues.isEmpty()){

			iterator = inputValues.keySet().iterator();			
			// Search for val get corresponding obj id and put in the place of val[as $$val$$]

			if(constructedSQL.indexOf("${DashboardObjectId}") != -1){

				// The objectId input must parse as an int; it is bound as Int under
				// ${DashboardObjectId}.
				value = inputValues.get("objectId");				
				if(value.contains("$"))
				{
					// Each "$" becomes "\$", so "a$b" turns into "a\$b" before any use as
					// replacement text.
					value = value.replaceAll("\\$","\\\\\\$");
				}
				parameterizedTable.put("${DashboardObjectId}", Integer.parseInt(value));
				parameterizedTable.put("${DashboardObjectId}_type", "Int");
				value = "$$${DashboardObjectId}$$";
				constructedSQL = constructedSQL.replace("${DashboardObjectId}", value);
			}

			// Iteration order follows the map's key set. Each key is handled once, and only keys
			// whose bare name occurs anywhere in the SQL are processed.
			while(iterator.hasNext()){
				key = (String) iterator.next();
				value = String.valueOf(inputValues.get(key));

				if(value.contains("$"))
				{
					value = value.replaceAll("\\$","\\\\\\$");
				}

				if(constructedSQL.indexOf(key) != -1){

					val = "${"+key+"}";

					// A comma list such as "Ann,O'Neil" becomes "ann,o''neil": each quote is
					// doubled and each name lowercased, then the list is bound as StringArray.
					if(val.equalsIgnoreCase("${userName}")){
						String[] checkedValues = value.split(",");
						value = "";
						for(i = 0;i < checkedValues.length;i++){
							if(checkedValues[i].contains("'"))
							{
								checkedValues[i] = checkedValues[i].replaceAll("'", "''");
							}
							value += checkedValues[i].toLowerCase();
							if(i != checkedValues.length - 1)
							{
								value += ",";
							}
						}
						parameterizedTable.put(val, value);
						parameterizedTable.put(val+"_type", "StringArray");
						value = "$$"+val+"$$";
					}
					else if(val.equalsIgnoreCase("${QUERY_TIME_ZONE}"))
					{
						// The time zone input is converted by the query generator and bound as a
						// String.
						QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
						value = queryGenerator.getQueryTimeZone(inputValues.get("QUERY_TIME_ZONE"));
						parameterizedTable.put(val, value);
						parameterizedTable.put(val+"_type", "String");
						value = "$$"+val+"$$";
					}
					else if(val.equalsIgnoreCase("${FROM}")){
						// FROM, TO and inputDate are formatted by the query generator and bound
						// with type Date.
						QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
						value = queryGenerator.getTime(inputValues.get("FROM"),null);
						parameterizedTable.put(val, value);
						parameterizedTable.put(val+"_type", "Date");
						value = "$$"+val+"$$";
					}else if(val.equalsIgnoreCase("${TO}")){
						QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
						value = queryGenerator.getTime(inputValues.get("TO"),null);
						parameterizedTable.put(val, value);
						parameterizedTable.put(val+"_type", "Date");
						value = "$$"+val+"$$";
					}else if(val.equalsIgnoreCase("${inputDate}")){
						QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
						value = queryGenerator.getTime(inputValues.get("inputDate")+" 00:00:00","yyyy-MM-dd 00:00:00");
						parameterizedTable.put(val, value);
						parameterizedTable.put(val+"_type", "Date");
						value = "$$"+val+"$$";
					}else if(val.equalsIgnoreCase("${mailboxId}")){
						EmpUtil.emplog(3,"");
						// A value starting with "All" is expanded into concrete mailbox ids for
						// the org; an empty result is bound as "0" so the IntArray is not empty.
						if(value!=null && value.startsWith("All"))
							value = ObjectUtil.getMailboxIds(Long.parseLong((inputValues.get("orgId"))) , value,false);
						if(value!=null && value.equalsIgnoreCase(""))
							value = "0";
						parameterizedTable.put(val, value);
						parameterizedTable.put(val+"_type", "IntArray");
						value = "$$"+val+"$$";
					}else if(val.equalsIgnoreCase("${objectId}") || val.equalsIgnoreCase("${departmentId}")){

						// Object and department ids bind as StringArray when objectType is Group
						// and as IntArray otherwise.
						parameterizedTable.put(val, value);
						if(inputValues.containsKey("objectType") && inputValues.get("objectType").equalsIgnoreCase("Group")){
							parameterizedTable.put(val+"_type", "StringArray");
						}else{
							parameterizedTable.put(val+"_type", "IntArray");
						}
						value = "$$"+val+"$$";
					}else if(val.equalsIgnoreCase("${inactivePeriod}") || val.equalsIgnoreCase("${numberOfDays}") || val.equalsIgnoreCase("${expirationPeriod}") || val.equalsIgnoreCase("${mailboxSize}")){
						// These period and size inputs must parse as int; a non-numeric value
						// throws out of this method.
						value = inputValues.get(key);
						parameterizedTable.put(val, Integer.parseInt(value));
						parameterizedTable.put(val+"_type", "Int");
						value = "$$"+val+"$$";
					}
					// For keys with no typed rule, value is still the raw input text, so ${key} is
					// replaced by the literal value.
					constructedSQL = constructedSQL.replace(val, value);
				}
			}
		}
		// Publishing the JSON back under parameterizedTable is how bindings from this pass reach
		// later code reading the map.
		inputValues.put("parameterizedTable", parameterizedTable.toString());
		finalconstructedSQL += constructedSQL;
		return finalconstructedSQL;
	}


	/**
	 * Repeats the query once per physical table of the first ${TABLE:...} name and joins the
	 * copies with ") union all (". With tables T1, T2 and T3 the result is "q1 ) union all ( q2 )
	 * union all ( q3", which callers wrap in outer parentheses.
	 */
	public static String expandUnionQuery(String query, Map<String, String> inputValues)
	{
		String[] tableNameList;
		String tempSQLString = null;
		String finalSQLString = "";
		Matcher match = tableNamePattern.matcher(query);
		if(match.find()) {
			String queryTableName = match.group(1);
			String dashboardTable;
			String finalTableName = queryTableName;
			String orgId = String.valueOf(inputValues.get("orgId"));
			// The org-specific original table replaces the logical name when one is found;
			// otherwise the logical name itself is used for the table-name lookup.
			dashboardTable = DashboardUtil.getOriginalTable(queryTableName,Long.parseLong(orgId));
			if(dashboardTable != null && !dashboardTable.equals(""))
			{
			finalTableName = dashboardTable;
			}
			// A null table list leaves the result as an empty string.
			tableNameList = MetaTableHandler.getTableNames(finalTableName,inputValues);

			if(tableNameList != null){
				int count = 0;
				for(String tableName : tableNameList){
					tempSQLString = query;
					tempSQLString = tempSQLString.replace("${TABLE:"+queryTableName+"}", tableName);
					count++;
					// Every copy except the last is followed by the separator, so a single table
					// yields just the query with its table filled in.
					if(tableNameList.length != 1 && count != tableNameList.length){
						finalSQLString = finalSQLString.concat(tempSQLString+" ) union all ( ");
					}else{
						finalSQLString += tempSQLString;
					}
				}
			}
		} else{
			// Text with no ${TABLE:...} token is returned unchanged.
			finalSQLString = query;
		}
		return finalSQLString;
	}
}
