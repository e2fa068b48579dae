/*
 * Builds SQL text from stored templates. It takes the template strings from "SQLQuery" and
 * "UnionSQLQuery" rows in a DataObject and replaces ${...} placeholders with column lists,
 * criteria, input values, resolved table names and union subqueries. The public DataObject methods
 * find the row for a CV_ID and splice in union text expanded by expandUnionQuery. They then hand
 * the string to the private getSQLString and/or getSQLCustomString for the remaining placeholders.
 * A QueryGenerator from QueryGeneratorFactory supplies the dialect-specific pieces: count
 * wrapping, time literals, time zone, limits and final escaping. All methods are static, and the
 * only shared state is the two compiled patterns.
 */
package com.calvodex.erp.server.sql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.MailboxPermUtil;
import com.calvodex.erp.server.util.MetaTableHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLQueryAPI {
	
	/**
	 * Captures the name inside ${TABLE:name}. The class [^}]* stops at the first closing brace, so
	 * "${TABLE:Logs}" yields group 1 "Logs". Only expandUnionQuery uses this pattern.
	 */
	private static Pattern tableNamePattern = Pattern.compile("\\$\\{TABLE:([^\\}]*)\\}");
	/**
	 * Same capture for ${MONITORTABLE:name}. Both users of this pattern call find() once, so only
	 * the first distinct monitor table name in a query is resolved.
	 */
	private static Pattern monitortableNamePattern = Pattern.compile("\\$\\{MONITORTABLE:([^\\}]*)\\}");
	
	
	/**
	 * Joins the column descriptions into a comma-separated select list, for example "e.NAME as
	 * EMP, ID". An empty or null list yields an empty string, because the builder starts as ""
	 * before the loop runs.
	 */
	public static String getVisibleColumnQueryString(List<Map<String, Object>> columnList) {
		String columnString = null;
		try {
			columnString = "";
			for(Object columnDetails : columnList )
			{
				Map<String, Object> columnDetailsMap = (Map)columnDetails;
				// A comma is added before every entry except the first. The first entry is
				// recognised only by the builder still being empty.
				if(!columnString.equals("")) {
					columnString = columnString + ", ";
				}
				columnString = columnString + getColumnQueryString(columnDetailsMap);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		if(columnString==null) {
			columnString="*";
		}
		return columnString;
	}
	
	/**
	 * Builds "tableAlias.columnName as columnAlias", leaving out the prefix or the alias part when
	 * its key is absent. {TABLEALIAS:"e", COLUMNNAME:"NAME", COLUMNALIAS:"EMP"} gives "e.NAME as
	 * EMP". A missing COLUMNNAME is concatenated as the text "null".
	 */
	private static String getColumnQueryString(Map<String, Object> columnDetailsMap) {
		String colStr = "";	
		try {
			String tableAlias = (String)columnDetailsMap.get("TABLEALIAS");
			String columnName = (String)columnDetailsMap.get("COLUMNNAME");
			String columnAlias = (String)columnDetailsMap.get("COLUMNALIAS");
			if(tableAlias != null) {
				colStr = tableAlias + "." ;
			}
			colStr +=  columnName;
			if(columnAlias != null) {
				colStr = colStr.concat(" as "+columnAlias);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return colStr;
	}
		
	
	/**
	 * Produces the count query for a view. It returns null when the DataObject holds no SQLQuery
	 * rows or when any step throws.
	 */
	public static String getSQLCountString(DataObject dataObject, Long cvId, String searchCriteria, Map<String, String> inputValues, String filterCriteria)  {
		String constructedSQL = null;
		try {
			// Selects the SQLQuery row whose CV_ID equals cvId. Its COUNT_SQL_STRING is the
			// template, and its QUERY_ID links it to the UnionSQLQuery rows used in the else
			// branch.
			Criteria criteria = new Criteria(Column.getColumn("SQLQuery", "CV_ID"), cvId, 0);
			if (dataObject.size("SQLQuery") > 0) {
				Row row = dataObject.getRow("SQLQuery", criteria);
				constructedSQL = (String)row.get("COUNT_SQL_STRING");
				Boolean group_by_used = (Boolean)row.get("GROUPBYUSED");
				String unionCountQuery = (String)row.get("UNION_COUNT_SQL_STRING");
				Long query_id = (Long)row.get("QUERY_ID");	
				
				// Union text comes from one of two sources. Either the main row has a single
				// UNION_COUNT_SQL_STRING that fills ${UNION_COUNT_QUERY}, or each UnionSQLQuery
				// row with the same QUERY_ID fills its own REPLACE_WORD token.
				if (unionCountQuery != null) {
					String isMultipleTable = inputValues.get("isMultipleTable");
					// Whenever union text exists, inputValues must contain isMultipleTable. A
					// missing key throws here, and the catch block then turns the whole result
					// into null.
					if (isMultipleTable.equalsIgnoreCase("true")) {
						String appendTableName = inputValues.get("tableName");
						if (appendTableName != null) {
							// tableName is inserted just before the closing brace of the first
							// ${TABLE:...}. For example, "${TABLE:Log}" with tableName "_2"
							// becomes "${TABLE:Log_2}", so expandUnionQuery resolves the suffixed
							// name.
							int fromIndex = unionCountQuery.indexOf("${TABLE:");
							int index = unionCountQuery.indexOf("}", fromIndex);
							String newUnionQuery = unionCountQuery.substring(0, index) + appendTableName
									+ unionCountQuery.substring(index);
							unionCountQuery = newUnionQuery;
						}
					}
					unionCountQuery = expandUnionQuery(unionCountQuery, inputValues);
					// The outer parentheses pair with the " ) union all ( " separators from
					// expandUnionQuery. With two tables the result reads "( q1 ) union all ( q2
					// )".
					unionCountQuery = "( " + unionCountQuery + " )";
					if (constructedSQL.indexOf("${UNION_COUNT_QUERY}") != 1) {
						constructedSQL = constructedSQL.replace("${UNION_COUNT_QUERY}", unionCountQuery);
					}
				} else {
					// Fallback when the main row has no union string. Every UnionSQLQuery row
					// sharing the QUERY_ID is expanded in turn.
					criteria = new Criteria(Column.getColumn("UnionSQLQuery", "QUERY_ID"),	query_id, 0);
					Iterator<Row> rows = dataObject.getRows("UnionSQLQuery", criteria);
					while (rows.hasNext()) {
						Row row1 = (Row) rows.next();
						unionCountQuery = (String) row1.get("UNION_COUNT_SQL_STRING");
						String isMultipleTable = inputValues.get("isMultipleTable");
						String replaceWord = (String) row1.get("REPLACE_WORD");
						if (isMultipleTable.equalsIgnoreCase("true")) {
							String appendTableName = inputValues.get("tableName");
							if (appendTableName != null) {
								int fromIndex = unionCountQuery.indexOf("${TABLE:");
								int index = unionCountQuery.indexOf("}", fromIndex);
								String newUnionQuery = unionCountQuery.substring(0, index) + appendTableName
										+ unionCountQuery.substring(index);
								unionCountQuery = newUnionQuery;
							}
						}
						unionCountQuery = expandUnionQuery(unionCountQuery, inputValues);
						unionCountQuery = "( " + unionCountQuery + " )";
						// Each row replaces every occurrence of its own REPLACE_WORD, so several
						// union slots in one template can be filled independently.
						if (constructedSQL.indexOf(replaceWord) != 1) {
							constructedSQL = constructedSQL.replace(replaceWord, unionCountQuery);
						}
					}
				}
				// GROUPBYUSED is unboxed here, so a null column value throws and the method
				// returns null. When it is true, the count template is rewritten by getCountSQL
				// around the row's GROUP_BY text.
				if (group_by_used) {
					QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
					constructedSQL = queryGenerator.getCountSQL(constructedSQL, (String) row.get("GROUP_BY"));					
				}	
				// Criteria, filter, monitor tables and input-value placeholders are filled only
				// after the union and group-by handling.
				constructedSQL = getSQLCustomString(constructedSQL, searchCriteria, inputValues, filterCriteria);
				EmpUtil.emplog(2, "SQLQueryAPI: getSQLCountString: SQL Count String : " + constructedSQL);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Callers receive null rather than a partly substituted string on any failure.
			constructedSQL = null;
		}
		return constructedSQL;
	}
	
	/**
	 * Produces the data query for a view. It follows the same union steps as the count method but
	 * uses UNION_SQL_STRING and ${UNION_QUERY}. It then adds columns, group-by, limits and
	 * escaping through the private getSQLString and the QueryGenerator.
	 */
	public static String getSQLString(DataObject dataObject, Long cvId, String searchCriteria, Map<String, String> inputValues, String filterCriteria, Map<String, Object> addionalSQLPropsMap, List<Map<String, Object>> columnList)  {
		String constructedSQL = null;
		try {
			String group_by =null;
            Criteria criteria = new Criteria(Column.getColumn("SQLQuery", "CV_ID"), cvId, 0);
            if (dataObject.size("SQLQuery") > 0) {
                Row row = dataObject.getRow("SQLQuery", criteria);
                constructedSQL = (String)row.get("SQL_STRING");
                Boolean group_by_used = (Boolean)row.get("GROUPBYUSED");
                Long query_id = (Long)row.get("QUERY_ID");
                String unionSQLQuery = (String)row.get("UNION_SQL_STRING");
                if(unionSQLQuery != null) {
                	String isMultipleTable = inputValues.get("isMultipleTable");
                	if(isMultipleTable.equalsIgnoreCase("true")) {
                		String appendTableName = inputValues.get("tableName");
                		if(appendTableName != null) {
                			int fromIndex = unionSQLQuery.indexOf("${TABLE:");
                			int index = unionSQLQuery.indexOf("}", fromIndex);
                			String newUnionQuery = unionSQLQuery.substring(0, index)+appendTableName+unionSQLQuery.substring(index);
                			unionSQLQuery = newUnionQuery;
                		}
                	}
                	unionSQLQuery = expandUnionQuery(unionSQLQuery, inputValues);
                	unionSQLQuery = "( " + unionSQLQuery + " )";
                	if(constructedSQL.indexOf("${UNION_QUERY}") != 1) {
                		constructedSQL = constructedSQL.replace("${UNION_QUERY}", unionSQLQuery);
                	}
                	
                } else {
                	criteria = new Criteria(Column.getColumn("UnionSQLQuery", "QUERY_ID"), query_id, 0);
                	Iterator<Row> rows = dataObject.getRows("UnionSQLQuery",criteria);
					while (rows.hasNext()) {
						Row row1 = (Row) rows.next();
						unionSQLQuery = (String) row1.get("UNION_SQL_STRING");
						String isMultipleTable = inputValues.get("isMultipleTable");
						String replaceWord = (String) row1.get("REPLACE_WORD");
						if (isMultipleTable.equalsIgnoreCase("true")) {
							String appendTableName = inputValues.get("tableName");
							if (appendTableName != null) {
								int fromIndex = unionSQLQuery.indexOf("${TABLE:");
								int index = unionSQLQuery.indexOf("}", fromIndex);
								String newUnionQuery = unionSQLQuery.substring(0, index) + appendTableName
										+ unionSQLQuery.substring(index);
								unionSQLQuery = newUnionQuery;
							}
						}
						unionSQLQuery = expandUnionQuery(unionSQLQuery, inputValues);
						unionSQLQuery = "( " + unionSQLQuery + " )";
						if (constructedSQL.indexOf(replaceWord) != 1) {
							constructedSQL = constructedSQL.replace(replaceWord, unionSQLQuery);
						}
					}
                }
                // group_by stays null unless GROUPBYUSED is true. In that case the private
                // getSQLString leaves ${GROUP_BY} in the text unchanged.
                if (group_by_used)
                {
                	group_by = (String)row.get("GROUP_BY");
                }
                // The same column string fills ${COLUMNS} and is also handed to the limit query
                // through the additional properties map.
                String columnString = getVisibleColumnQueryString(columnList);
                constructedSQL =  getSQLString(constructedSQL, columnString, searchCriteria, inputValues, filterCriteria, addionalSQLPropsMap, group_by);
                QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                // Escaping runs last, after every placeholder has been replaced.
                constructedSQL = queryGenerator.escapeQuery(constructedSQL);
            }
		} catch (Exception e) {
			e.printStackTrace();
			constructedSQL = null;
		}
		return constructedSQL;
	}
	
	/**
	 * Count query that also fills ${COLUMNS} from the visible column list. If the inner call
	 * returns null, the indexOf call throws, the exception is caught, and null is returned.
	 */
	public static String getSQLCountString(DataObject dataObject, Long cvId, String searchCriteria,
			Map<String, String> inputValues,String filterCriteria, List<Map<String, Object>> columnList)  {
		String constructedSQL = null;
		String group_by = null;
		try {
			if (dataObject.size("SQLQuery") > 0) {
				constructedSQL = getSQLCountString(dataObject, cvId, searchCriteria, inputValues,filterCriteria);
				if(constructedSQL.indexOf("${COLUMNS}") != 1)
				{
					String columnString = getVisibleColumnQueryString(columnList);
					constructedSQL = constructedSQL.replace("${COLUMNS}", columnString);
				}	
				EmpUtil.emplog(2, "SQLQueryAPI: getSQLCountString: SQL Count String : " + constructedSQL);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return constructedSQL;
	}
	
	/**
	 * Replaces placeholders in a fixed order: COLUMNS, GROUP_BY, SELECTEDTAB, DashboardObjectId,
	 * ServerIDs and DatabaseIDs. It then applies getSQLCustomString and finally the optional
	 * limit. Unlike the public methods, on an exception it prints the trace and returns whatever
	 * was built so far.
	 */
	private static String getSQLString(String sqlQuery, String columnString, String searchCriteria, Map<String, String> inputValues, String filterCriteria, Map<String, Object> addionalSQLPropsMap, String group_by) {
		String constructedSQL = null;
		try {
			 constructedSQL = sqlQuery;
			 if(constructedSQL.indexOf("${COLUMNS}") != 1)
			{
				constructedSQL = constructedSQL.replace("${COLUMNS}", columnString);
			}
			if (group_by!=null) 
			{
				// The " GROUP BY " keyword is supplied here, so templates hold only the bare
				// placeholder.
				constructedSQL = constructedSQL.replace("${GROUP_BY}", " GROUP BY "+group_by);
			}
			if (constructedSQL.indexOf("${SELECTEDTAB}") != 1) {
				if(inputValues.get("selectedTab") != null) {
					// selectedTab becomes a quoted literal with single quotes doubled, so "A'B"
					// gives " AUDAlertProfile.MODULE_NAME = 'A''B' ". Without it, the always-true
					// " 1=1 " is used instead.
					String condition = " AUDAlertProfile.MODULE_NAME = '"+inputValues.get("selectedTab").replace("'", "''")+"' ";
					constructedSQL = constructedSQL.replace("${SELECTEDTAB}", condition);
				} else {
					constructedSQL = constructedSQL.replace("${SELECTEDTAB}", " 1=1 ");		
				}
			}
			 if (constructedSQL.indexOf("${DashboardObjectId}") != 1) {
 				// String.valueOf turns a missing objectId into the text "null", so the placeholder
 				// becomes the literal 'null'.
 				constructedSQL = constructedSQL.replace("${DashboardObjectId}", " '"+String.valueOf(inputValues.get("objectId")).replace("'", "''")+"' ");
 			}
			 // objectId must parse as a long whenever these placeholders are present. Otherwise
			 // the NumberFormatException is caught by the method-level handler.
			 if (constructedSQL.indexOf("${ServerIDs}") != -1) {
 				constructedSQL = constructedSQL.replace("${ServerIDs}", DashboardUtil.getServerIds(Long.parseLong(inputValues.get("objectId")))+" ");
 			}
			 if (constructedSQL.indexOf("${DatabaseIDs}") != -1) {
 				constructedSQL = constructedSQL.replace("${DatabaseIDs}", DashboardUtil.getDatabaseIds(Long.parseLong(inputValues.get("objectId")))+" ");
 			}
			 constructedSQL = getSQLCustomString(constructedSQL,searchCriteria,inputValues,filterCriteria);
			
			 // The limit is applied only when the caller passed a non-empty properties map. The
			 // caller's map is modified by adding columnString to it.
			 if( addionalSQLPropsMap != null && !addionalSQLPropsMap.isEmpty()) {
				 addionalSQLPropsMap.put("columnString", columnString);
				 QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
				 constructedSQL = queryGenerator.getLimitQuery(constructedSQL, addionalSQLPropsMap);
			 }
			 EmpUtil.emplog(2, "SQLQueryAPI: getSQLString: SQL String : " + constructedSQL);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return constructedSQL;
	}
	
	/**
	 * Fills dashboard placeholders in a raw query without any DataObject, and lets exceptions
	 * reach the caller. Numeric-looking values such as orgId, STATUS, ObjectId and RESULT are
	 * inserted unquoted between spaces, so a missing key becomes " null ". The ${objectId}
	 * placeholder reads the key "ObjectId", and ${DashboardObjectId} reads "DashboardObjectId".
	 */
	public static String getSQLString(String sqlQuery, Map<String, String> inputValues) throws Exception {
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		String constructedSQL=sqlQuery; 
		// The first monitor table name found is mapped to its real table for orgId. All
		// occurrences of that exact placeholder are replaced, but other names are left as they
		// are.
		Matcher match = monitortableNamePattern.matcher(constructedSQL);
		if(match.find())
		{
			String queryTableName = match.group(1);
			String tableName = DashboardUtil.getOriginalTable(queryTableName,Long.parseLong(inputValues.get("orgId")));
			constructedSQL = constructedSQL.replace("${MONITORTABLE:"+queryTableName+"}", tableName);
		}
		if (constructedSQL.indexOf("${DashboardObjectId}") != 1) {
			constructedSQL = constructedSQL.replace("${DashboardObjectId}", " '"+String.valueOf(inputValues.get("DashboardObjectId")).replace("'", "''")+"' ");
		}
		if (constructedSQL.indexOf("${orgId}") != 1) {
			constructedSQL = constructedSQL.replace("${orgId}", " "+inputValues.get("orgId")+" ");
		}
		if (constructedSQL.indexOf("${FROM}") != 1) {
			// FROM and TO are converted by getTime with no pattern argument, so their format is
			// whatever the QueryGenerator implementation accepts by default.
			constructedSQL = constructedSQL.replace("${FROM}", queryGenerator.getTime(inputValues.get("FROM"), null));
		}
		if (constructedSQL.indexOf("${TO}") != 1) {
			constructedSQL = constructedSQL.replace("${TO}", queryGenerator.getTime(inputValues.get("TO"), null));
		}
		if (constructedSQL.indexOf("${inputDate}") != 1) {
			// inputDate is expected as a bare yyyy-MM-dd date. " 00:00:00" is appended so the
			// value matches the "yyyy-MM-dd 00:00:00" pattern passed to getTime.
			constructedSQL = constructedSQL.replace("${inputDate}", queryGenerator.getTime(inputValues.get("inputDate")+" 00:00:00","yyyy-MM-dd 00:00:00"));
		}
		if (constructedSQL.indexOf("${STATUS}") != 1) {
			constructedSQL = constructedSQL.replace("${STATUS}", " "+inputValues.get("STATUS")+" ");
		}
		if (constructedSQL.indexOf("${objectId}") != 1) {
			constructedSQL = constructedSQL.replace("${objectId}", " "+inputValues.get("ObjectId")+" ");
		}
		if (constructedSQL.indexOf("${RESULT}") != 1) {
			constructedSQL = constructedSQL.replace("${RESULT}", " "+inputValues.get("RESULT")+" ");
		}
		return constructedSQL;
	}
	
	/**
	 * Fills the generic placeholders in order: SCRITERIA, the first MONITORTABLE, SELECTEDTAB,
	 * FILTER, FULLACCESS/SENDAS, and then one placeholder per inputValues key. Null search or
	 * filter criteria become "1=1", while non-null criteria are inserted exactly as given.
	 */
	public static String getSQLCustomString(String originalConstructedSQL, String searchCriteria, Map<String, String> inputValues, String filterCriteria) throws Exception {
		String finalconstructedSQL = "";	
		String sqlString = originalConstructedSQL;
		if(searchCriteria != null) {
			sqlString = sqlString.replace("${SCRITERIA}", searchCriteria);
		} else {
			sqlString = sqlString.replace("${SCRITERIA}", "1=1");
		}			
		Matcher match = monitortableNamePattern.matcher(sqlString);
		if(match.find())
		{
			String queryTableName = match.group(1);
			// orgId is read only when a monitor table placeholder exists, and it must then parse
			// as a long.
			String tableName = DashboardUtil.getOriginalTable(queryTableName,Long.parseLong(inputValues.get("orgId")));
			sqlString = sqlString.replace("${MONITORTABLE:"+queryTableName+"}", tableName);
		}
		if (sqlString.indexOf("${SELECTEDTAB}") != 1) {
			if(inputValues.get("selectedTab") != null) {
				String condition = " AUDAlertProfile.MODULE_NAME = '"+inputValues.get("selectedTab").replace("'", "''")+"' ";
				sqlString = sqlString.replace("${SELECTEDTAB}", condition);
			} else {
				sqlString = sqlString.replace("${SELECTEDTAB}", " 1=1 ");		
			}
		}	
		if(filterCriteria != null) {
			sqlString = sqlString.replace("${FILTER}", filterCriteria);
		} else {
			sqlString = sqlString.replace("${FILTER}", "1=1");
		}
		// ${SENDAS} is replaced only inside this branch, so a template that uses SENDAS without
		// FULLACCESS keeps it unreplaced.
		if(sqlString.contains("${FULLACCESS}"))
		{
			sqlString = sqlString.replace("${FULLACCESS}", ""+MailboxPermUtil.getPrimaryID("MailboxRights", "RIGHTS_ID", "RIGHTS", "FullAccess"));
			sqlString = sqlString.replace("${SENDAS}", ""+MailboxPermUtil.getPrimaryID("MailboxRights", "RIGHTS_ID", "RIGHTS", "SendAs"));
		}
		if (inputValues != null && !inputValues.isEmpty()) {
			for (Iterator iterator = inputValues.keySet().iterator(); iterator.hasNext();) {
				Object key = iterator.next();
				String value = inputValues.get(key);
				// The bare key is searched for rather than "${key}". A key that appears only as
				// ordinary text still enters this branch, but the replace below then finds nothing
				// to change.
				if (sqlString.indexOf((String) key) != -1) {
					String val = "${" + key + "}";
					// userName is treated as a comma-separated list that becomes quoted,
					// lowercased literals. "Ann,O'Neil" becomes "'ann','o''neil'", ready for use
					// inside an IN clause.
					if (val.equalsIgnoreCase("${userName}")) {
						String[] checkedValues = value.split(",");
						value = "";
						for (int i = 0; i < checkedValues.length; i++) {
							if (checkedValues[i].contains("'")) {
								checkedValues[i] = checkedValues[i].replaceAll("'", "''");
							}
							value += "'" + checkedValues[i].toLowerCase() + "'";
							if (i != checkedValues.length - 1) {
								value += ",";
							}
						}
					} else if (val.equalsIgnoreCase("${QUERY_TIME_ZONE}")) {
						// The time zone value is converted by the QueryGenerator, not quoted or
						// escaped here.
						QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
						value = queryGenerator.getQueryTimeZone(inputValues.get("QUERY_TIME_ZONE"));
					} else if (val.equalsIgnoreCase("${FROM}")) {
						QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
						value = queryGenerator.getTime(inputValues.get("FROM"), null);
					} else if (val.equalsIgnoreCase("${TO}")) {
						QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
						value = queryGenerator.getTime(inputValues.get("TO"), null);
					} else if (val.equalsIgnoreCase("${inputDate}")) {
						QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
						// Same date handling as in the raw getSQLString overload: the bare date
						// gets " 00:00:00" appended before conversion.
						value = queryGenerator.getTime(inputValues.get("inputDate") + " 00:00:00",
								"yyyy-MM-dd 00:00:00");
					} else {
						// Other values only have their single quotes doubled and are not wrapped
						// in quotes, so the template must supply any quotes. A null value for a
						// key present in the text throws here.
						value = value.replace("'", "''");
					}
					sqlString = sqlString.replace(val, value);
				}
			}
		}
		finalconstructedSQL += sqlString;
		return finalconstructedSQL;
	}
	
	/**
	 * Expands the first ${TABLE:name} into one copy of the query per concrete table. The name is
	 * first mapped through getOriginalTable for orgId, falling back to the raw name when the
	 * lookup returns null or "". MetaTableHandler.getTableNames then lists the tables. A query
	 * without the placeholder is returned unchanged and needs no orgId. A null table list yields
	 * "".
	 */
	public static  String expandUnionQuery(String query, Map<String, String> inputValues) {
		String finalSQLString = "";
		Matcher match = tableNamePattern.matcher(query);
        if(match.find()) 
        {
        	String queryTableName = match.group(1);
            String finalTableName = queryTableName;
            String dashboardTable = DashboardUtil.getOriginalTable(queryTableName, Long.parseLong(inputValues.get("orgId")));
            if(dashboardTable != null && !dashboardTable.equals(""))
            {
            	finalTableName = dashboardTable;
            }
              
            String[] tableNameList = MetaTableHandler.getTableNames(finalTableName, inputValues);
            if (tableNameList != null) {
            	int count = 0;
            	for (String tableName : tableNameList) {
            		String tempSQLString = query;
            		// Only this exact placeholder text is swapped, so a query whose name was
            		// altered by an earlier suffix insertion must match the altered form.
            		tempSQLString = tempSQLString.replace("${TABLE:"+queryTableName+"}", tableName);
            		count = count + 1;
            		// A copy is appended without a separator when it is the last one; a single
            		// table counts as the last.
            		if(tableNameList.length == 1 || count == tableNameList.length ) //............... not append union all for one table or for last table.
            		{
            			finalSQLString = finalSQLString+tempSQLString;
            		}
            		else   //using union all for multiple queries
            		{
            			// The separator assumes the caller wraps the whole result in "( ... )".
            			// Tables A and B give "qA ) union all ( qB", which becomes valid SQL only
            			// after that wrapping.
            			finalSQLString = finalSQLString.concat(tempSQLString+" ) union all ( ");
            		} 
            	}
            }
        }
        else 
        {
        	finalSQLString = query;
        }
          
       return finalSQLString;
	}

}
