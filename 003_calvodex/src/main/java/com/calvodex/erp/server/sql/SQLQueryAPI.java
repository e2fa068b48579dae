/*
 * Builds report SQL text from templates kept in SQLQuery rows of a DataObject, picking the row
 * whose CV_ID matches the given id. getSQLString fills the data query: the column list, an
 * optional GROUP BY, criteria and input values, then sorting and paging. getSQLCountString fills
 * the matching count query. Both can splice in a union built by expandUnionQuery, which repeats
 * one query for every table name that MetaTableHandler returns and joins the copies with union
 * all. Both end in getSQLCustomString, which substitutes criteria and ${key} inputs and wraps the
 * result in parentheses. Errors are printed, and the string built so far, or null, is returned.
 */
package com.calvodex.erp.server.sql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.MetaTableHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLQueryAPI
{

    /**
     * Captures the text between "${TABLE:" and the first closing brace, so ${TABLE:Sales_} yields
     * the group Sales_.
     */
    private static Pattern tableNamePattern=Pattern.compile("\\$\\{TABLE:([^\\}]*)\\}");

    /**
     * Joins the column expressions with ", ". An empty list gives "*". A null list throws inside
     * the try and leaves the empty string behind, so it also ends as "*".
     */
    private static String getVisibleColumnQueryString(List<Map<String, Object>> columnList)
    {
    	String columnString = null;
        try
        {
        	columnString = "";
        	Iterator columnIterator = columnList.iterator();

            while(columnIterator.hasNext()) {
                Map<String, Object> columnDetailsMap = (Map)columnIterator.next();

                if(!columnString.equals("")) {
                	columnString += ", ";	// NO I18N
                }

                columnString += getColumnQueryString(columnDetailsMap);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        if(columnString==null || columnString.equals(""))      // by default all the columns are returned when * is used.
        {
            columnString="*"; // NO I18N
        }
        return columnString;
    }
    /**
     * Builds "alias.column as 'label'". For example, TABLEALIAS e, COLUMNNAME salary and
     * COLUMNALIAS Pay give e.salary as 'Pay'. Without a table alias it gives salary as 'Pay', and
     * without a column alias it gives just e.salary.
     */
    private static String getColumnQueryString(Map<String, Object> columnDetailsMap)
    {
        String colStr = ""; // NO I18N
        try
        {
            String tableAlias = (String)columnDetailsMap.get("TABLEALIAS"); // No I18N
            String columnName = (String)columnDetailsMap.get("COLUMNNAME"); // No I18N
            String columnAlias = (String)columnDetailsMap.get("COLUMNALIAS");   // No I18N
            if(tableAlias!=null)
            {
                colStr=tableAlias+"."; // No I18N
            }
            colStr=colStr+columnName;
            if(columnAlias!=null)
            {
                colStr=colStr.concat(" as '"+columnAlias+"'"); // No I18N
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return colStr;
    }

    /**
     * Returns null when the DataObject holds no SQLQuery rows. Otherwise it starts from
     * COUNT_SQL_STRING and returns the fully substituted count query, wrapped in parentheses.
     */
    public static String getSQLCountString(DataObject dataObject,Long cvId, String searchCriteria, Map<String, String> inputValues,String filterCriteria)
    {
    	String constructedSQL = null;
        String group_by=null;
        try
        {
        	Criteria criteria=new Criteria(Column.getColumn("SQLQuery","CV_ID"),cvId,0); // NO I18N
        	if(dataObject.size("SQLQuery")>0) // NO I18N
            {
            	Row row=dataObject.getRow("SQLQuery",criteria); // NO I18N
            	constructedSQL=(String)row.get("COUNT_SQL_STRING"); // NO I18N
            	Boolean group_by_used=(Boolean)row.get("GROUPBYUSED"); // NO I18N
            	String unionCountQuery= (String)row.get("UNION_COUNT_SQL_STRING"); // NO I18N
            	if(unionCountQuery !=null){
					// When isMultipleTable is "true" and a tableName input exists, that name is
					// put just before the closing brace of the first ${TABLE:...} marker. For
					// example, ${TABLE:Sales_} with tableName East becomes ${TABLE:Sales_East},
					// which changes the name passed to MetaTableHandler.
					String isMultipleTable=inputValues.get("isMultipleTable");
					if(isMultipleTable.equalsIgnoreCase("true")){
						String appendTableName=inputValues.get("tableName");
						if(appendTableName != null){
							int fromIndex= unionCountQuery.indexOf("${TABLE:");
							int index = unionCountQuery.indexOf("}",fromIndex);
							String newUnionQuery = unionCountQuery.substring(0,index)+appendTableName+unionCountQuery.substring(index);
							unionCountQuery=newUnionQuery;
						}
					}
					// The expanded copies are wrapped in parentheses here, and expandUnionQuery
					// supplies the inner ") union all (" joins, so the result stays balanced.
					unionCountQuery= expandUnionQuery(unionCountQuery,inputValues);
					unionCountQuery="( "+unionCountQuery+" )"; // NO I18N
					if(constructedSQL.indexOf("${UNION_COUNT_QUERY}")!=1)
					{
						constructedSQL=constructedSQL.replace("${UNION_COUNT_QUERY}",unionCountQuery);
					}
				}
            	// With grouping, the query counts distinct group-by values instead of rows. For
            	// example, GROUP_BY dept turns COUNT(*) into COUNT( DISTINCT dept ). Only the
            	// exact text COUNT(*) is matched.
            	if(group_by_used)
            	{
            		group_by=new String("COUNT( DISTINCT "+(String)row.get("GROUP_BY")+" )");  // NO I18N
            		constructedSQL=constructedSQL.replace("COUNT(*)",group_by);  // NO I18N
            	}

            	constructedSQL=getSQLCustomString(constructedSQL, searchCriteria, inputValues,filterCriteria);
            	EmpUtil.emplog(2,"SQLQueryAPI: getSQLCountString: SQL Count String : "+constructedSQL);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return constructedSQL;
    }

    /**
     * Uses the same union handling as the count query, but with SQL_STRING, UNION_SQL_STRING and
     * ${UNION_QUERY}. It then builds the column list and hands over to the private overload.
     * Returns null when there are no SQLQuery rows.
     */
    public static String getSQLString(DataObject dataObject,Long cvId, String searchCriteria, Map<String, String> inputValues, String filterCriteria, Map<String, Object> addionalSQLPropsMap, List<Map<String, Object>> columnList)
    {
    	String constructedSQL = null;
        try
        {
        	String group_by=null;
            Criteria criteria=new Criteria(Column.getColumn("SQLQuery","CV_ID"),cvId,0); // NO I18N
            if(dataObject.size("SQLQuery")>0) // NO I18N
            {
            	Row row=dataObject.getRow("SQLQuery",criteria); // NO I18N
            	constructedSQL=(String)row.get("SQL_STRING");   // NO I18N
            	Boolean group_by_used=(Boolean)row.get("GROUPBYUSED");  // NO I18N
            	String unionSQLQuery=(String)row.get("UNION_SQL_STRING");   // NO I18N
            	if(unionSQLQuery!=null){
            		String isMultipleTable=inputValues.get("isMultipleTable");
            		if(isMultipleTable.equalsIgnoreCase("true")){
						String appendTableName=inputValues.get("tableName");
						if(appendTableName != null){
							int fromIndex= unionSQLQuery.indexOf("${TABLE:");
							int index = unionSQLQuery.indexOf("}",fromIndex);
							String newUnionQuery = unionSQLQuery.substring(0,index)+appendTableName+unionSQLQuery.substring(index);
							unionSQLQuery=newUnionQuery;
						}
					}
            		unionSQLQuery=expandUnionQuery(unionSQLQuery,inputValues);
            		unionSQLQuery="( "+unionSQLQuery+" )";  // NO I18N
            		if(constructedSQL.indexOf("${UNION_QUERY}")!=1)
            		{
            			constructedSQL=constructedSQL.replace("${UNION_QUERY}",unionSQLQuery);
            		}
            	}

            	// When grouping is off, group_by stays null and the overload leaves ${GROUP_BY} in
            	// the text.
            	if(group_by_used)
            	{
            		group_by=(String)row.get("GROUP_BY");   // NO I18N
            	}


            	String columnString = getVisibleColumnQueryString(columnList);
            	constructedSQL = getSQLString(constructedSQL, columnString, searchCriteria, inputValues, filterCriteria, addionalSQLPropsMap, group_by);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return constructedSQL;
    }

    /**
     * The steps run in this order: columns, then GROUP BY, then criteria and input substitution,
     * which wraps the query in parentheses. ORDER BY and LIMIT are therefore appended outside the
     * parentheses.
     */
    private static String getSQLString(String sqlQuery,String columnString, String searchCriteria, Map<String, String> inputValues, String filterCriteria, Map<String, Object> addionalSQLPropsMap,String group_by)
    {
    	String constructedSQL = null;
        try
        {
        	constructedSQL=sqlQuery;
        	if(constructedSQL.indexOf("${COLUMNS}")!=1) // NO I18N
            {
            	constructedSQL=constructedSQL.replace("${COLUMNS}",columnString); // NO I18N
            }
            if(group_by!=null)
            {
            	constructedSQL = constructedSQL.replace("${GROUP_BY}"," GROUP BY "+group_by); // NO I18N
            }
            constructedSQL=getSQLCustomString(constructedSQL, searchCriteria, inputValues,filterCriteria);

            // startIndex counts from 1, so the LIMIT offset is startIndex minus 1. For example,
            // startIndex 21 and noOfObjects 20 give LIMIT 20, 20. sortColumn and sortOrder are
            // appended as given.
            if(addionalSQLPropsMap != null && !addionalSQLPropsMap.isEmpty()) {
                String sortColumn = (String)addionalSQLPropsMap.get("sortColumn");
                String sortOrder = (String)addionalSQLPropsMap.get("sortOrder");
                Integer startIndex = (Integer)addionalSQLPropsMap.get("startIndex");
                Integer noOfObjects = (Integer)addionalSQLPropsMap.get("noOfObjects");
                if(sortColumn!=null)
                {
                	constructedSQL=constructedSQL.concat(" ORDER BY "+sortColumn+" "+sortOrder); // NO I18N
                }
                if(noOfObjects!=null)
                {
                	constructedSQL=constructedSQL.concat(" LIMIT "+(startIndex-1)+", "+noOfObjects);    // NO I18N
                }
            }
            else
            {
            	// With no paging or sorting properties, ORDER BY NULL is appended instead.
            	constructedSQL=constructedSQL.concat(" ORDER BY NULL"); // NO I18N
            }
            EmpUtil.emplog(2,"SQLQueryAPI: getSQLString: SQL String : "+constructedSQL);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return constructedSQL;
    }

    /**
     * A null search or filter criterion becomes the always-true 1=1. Each input key then replaces
     * its ${key} marker with its value. For example, {dept: 10} turns dept_id = ${dept} into
     * dept_id = 10. The result is always wrapped as "(" + sql + " )".
     */
    public static String getSQLCustomString(String originalConstructedSQL , String searchCriteria, Map<String, String> inputValues, String filterCriteria) {
        String finalconstructedSQL = "(";   // No I18N
        String sqlString = originalConstructedSQL;
        if (searchCriteria!=null) {
            sqlString = sqlString.replace("${SCRITERIA}", searchCriteria); // NO I18N
        } else{
         sqlString = sqlString.replace("${SCRITERIA}", "1=1");  // NO I18N
        }

        if (filterCriteria!=null) {
            sqlString = sqlString.replace("${FILTER}", filterCriteria); // NO I18N
        } else{
        	sqlString = sqlString.replace("${FILTER}", "1=1");  // NO I18N
        }

        if(inputValues != null && !inputValues.isEmpty()) {
            Iterator iterator = inputValues.keySet().iterator();
            while(iterator.hasNext()) {
                Object key = iterator.next();
                String value = inputValues.get(key);
                // The test looks for the bare key anywhere in the text, but only the ${key} form
                // is replaced, so a key that appears only in plain text leaves the SQL unchanged.
                if(sqlString.indexOf((String)key)!=-1) {
                    String val = "${"+key+"}";  // no i18n
                    sqlString = sqlString.replace(val, value);
                }
            }
        }
        finalconstructedSQL+= sqlString+" )"; // No I18N
        return finalconstructedSQL;
    }


    /**
     * Expand the ${TABLE} query in the to the respective tables and get the
     * union query
     *
     * @param query
     *            - query String having the ${TABLE} format
     * @param inputValues
     *            - input(select box) values for the table name generation if
     *            needed
     * @return union query
     */
    public static String expandUnionQuery(String query, Map<String, String> inputValues) {
        // Returns the query unchanged when it has no ${TABLE:...} marker, and returns an empty
        // string when MetaTableHandler gives null. Only the first marker's name is used, but every
        // occurrence of that exact marker is replaced in each copy. For example, select * from
        // ${TABLE:Sales_} with the names Sales_A and Sales_B gives "select * from Sales_A ) union
        // all ( select * from Sales_B".
        String finalSQLString = "";
        Matcher match = tableNamePattern.matcher(query);
        if (match.find()) {
            String queryTableName = match.group(1);
            String[] tableNameList = MetaTableHandler.getTableNames(queryTableName,
                    inputValues);
            if (tableNameList != null) {
                int count = 0;
                for (String tableName : tableNameList) {
                    String tempSQLString = query;
                    tempSQLString = tempSQLString.replace("${TABLE:" + queryTableName + "}",
                            tableName);
                    count++;
                    // The separator follows every copy except the last, so a single table name
                    // gives one copy with no separator.
                    if(tableNameList.length != 1 && count != tableNameList.length)
                	{
                    	finalSQLString = finalSQLString.concat(tempSQLString + " ) union all ( ");
                	}
                	else
                	{
                    	finalSQLString += tempSQLString;
                	}
                }
            }
        } else {
            finalSQLString = query;
        }
        return finalSQLString;
    }


    /**
     * Passes backslash and single quote to CommonUtil.escapeString as the characters to escape,
     * then quotes the value. For example, region and North give region = 'North'. If escaping
     * throws, the method returns null.
     */
    public static String getXColumnValue(String xColumn,String inputElement)
    {
        String criteria=null;
        try
        {
            String[] ESCAPE_CHARACTERS = {"\\", "'"};    // no i18n
            inputElement = CommonUtil.escapeString(inputElement, ESCAPE_CHARACTERS);
            criteria=xColumn+" = '"+inputElement+"'"; // No I18N
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return criteria;
    }
 }
