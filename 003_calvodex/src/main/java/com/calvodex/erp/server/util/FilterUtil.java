/*
 * Turns report filter configuration into two things: option lists for a filter screen and a SQL
 * condition string. getFilterDetails reads the ReportFilterMap and Filters rows already loaded in
 * a DataObject, orders them by priority and, for each filter, calls getFilterValues to load
 * id/name pairs from that filter's source table. getFilterCriteriaStr takes the user's selections
 * per filter, looks up the same Filters rows by name and concatenates one clause per active filter
 * with AND, using the two private OU helpers for organizational-unit filters. Failures are printed
 * and whatever was built so far is returned.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public class FilterUtil {
    
    // Tables queried without the organization and deleted-flag criteria
    public static ArrayList tableNameList = null;
    /**
     * Shared generator whose escapeCharacters is applied to user-selected keys and OU names before
     * they are spliced into the criteria text.
     */
    public static QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
    
    static
    {
		// Entries are lower-case because getFilterValues compares them against
		// tableName.toLowerCase(); a mixed-case entry here would never match.
		tableNameList=new ArrayList();
    	tableNameList.add("audalertprofile");
    	tableNameList.add("audalertsseverity");
    	tableNameList.add("audobjecttype");
    	tableNameList.add("mailboxmsgsubjectkeys");
    	tableNameList.add("mailboxmsgbodykeys");
    	tableNameList.add("mailboxattachfilenamekeys");
    	tableNameList.add("mailboxattachfileextnkeys");
    	tableNameList.add("publicmsgsubjectkeys");
    	tableNameList.add("publicmsgbodykeys");
    	tableNameList.add("publicattachfilenamekeys");
    	tableNameList.add("nonownerrights");
    	tableNameList.add("publicattachfileextnkeys");
    	tableNameList.add("mailboxrights");
    	tableNameList.add("recipienttype");
    	tableNameList.add("mailboxtype");
    	tableNameList.add("o365domains");
    	tableNameList.add("pfadminrights");
    	tableNameList.add("pfclientrights");
    	tableNameList.add("httpstatuscodesfilter");
    }
    
    
    /**
     * Overload that passes popupFlag false, so filters with a POPUP_ID come back with an empty
     * value list.
     */
    public static List<Map<String, Object>> getFilterDetails( DataObject dataObject , String orgIdStr, Object accountId ) {
        return getFilterDetails(dataObject, orgIdStr, accountId, false);
    }
    /**
     * Returns one map per filter in ascending PRIORITY order, with keys filterName,
     * filterDisplayName, filterValues, filterType and popupId. Values are loaded only for filters
     * without a POPUP_ID unless popupFlag is true; otherwise filterValues is an empty list.
     */
    public static List<Map<String, Object>> getFilterDetails( DataObject dataObject , String orgIdStr, Object accountId, boolean popupFlag) {
        
        List<Map<String, Object>> filterList = new ArrayList<Map<String, Object>>();
        // The TreeMap keyed by PRIORITY gives the ascending order. Two mappings with the same
        // priority keep only the later row, and a null priority throws, which the catch turns into
        // an empty result because filterList is filled only after this loop.
        Map<Integer,Row> sortedFilterMap = new TreeMap<Integer,Row>();
        try {
            
            if(dataObject.size("ReportFilterMap") > 0) {
                Iterator<Row> iterator = dataObject.getRows("ReportFilterMap");
                while(iterator.hasNext()) {
                    Row reportFilterRow = iterator.next();
                    
                    // The Filters row is looked up in the same DataObject, so the caller is
                    // expected to have loaded the Filters rows together with ReportFilterMap.
                    Criteria criteria = new Criteria(Column.getColumn("Filters", "FILTER_ID"), reportFilterRow.get("FILTER_ID"), 0);
                    Row filterRow = dataObject.getRow("Filters", criteria);
                    sortedFilterMap.put((Integer)reportFilterRow.get("PRIORITY"),filterRow);
                }
                Set keys = sortedFilterMap.keySet();
                for(Iterator itr=keys.iterator(); itr.hasNext();) 
                {
                    Map<String, Object> filterMap = new HashMap<String, Object>();
                    int id = (Integer)itr.next();
                    Row filterRow = sortedFilterMap.get(id);
                    String filterName = (String) filterRow.get("FILTER_NAME");
                    String filterDisplayName = (String) filterRow.get("DISPLAY_NAME");
                    String tableName = (String)filterRow.get("TABLE_NAME");
                    String idColumnName = (String)filterRow.get("ID_COLUMN_NAME");
                    String valueColumnName = (String)filterRow.get("VALUE_COLUMN_NAME");
                    List<Map<String, Object>> filterValues = new ArrayList<Map<String, Object>>();
                    
                    
                    Long popupId = (Long) filterRow.get("POPUP_ID");
                    if(popupId == null || popupFlag) {
                        filterValues = getFilterValues(orgIdStr, accountId, tableName, idColumnName, valueColumnName);
                    }
                    
                    
                    filterMap.put("filterName", filterName);
                    filterMap.put("filterDisplayName", filterDisplayName);
                    filterMap.put("filterValues",filterValues);
                    filterMap.put("filterType", filterRow.get("VALUE_COMPONENT_TYPE"));
                    filterMap.put("popupId", filterRow.get("POPUP_ID"));
                    
                    filterList.add(filterMap);
                }
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return filterList;
    }
    
    /**
     * Loads every column of tableName and returns one map per row, with "id" from idColumnName and
     * "name" from valueColumnName; either key is left out when its column is null. Tables outside
     * tableNameList are limited to orgIdStr and non-deleted rows, with the extra per-table rules
     * below.
     */
    public static List<Map<String, Object>> getFilterValues(String orgIdStr, Object accountId, String tableName, String idColumnName, String valueColumnName) {
        List<Map<String, Object>> filterValueList = new ArrayList<>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(null, "*"));
        try {
            Criteria criteria = null;
            if(!tableNameList.contains(tableName.toLowerCase()))
            {
                criteria = new Criteria(Column.getColumn(tableName, "ORG_ID"),orgIdStr, 0);
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DELETED"), false, 0));
                // Domains additionally requires ADMIN_STATUS to be true.
                if (tableName.equals("Domains"))
                {
                    criteria = criteria.and(new Criteria(Column.getColumn("Domains", "ADMIN_STATUS"),true,0));
                }
                else if (tableName.equals("Servers"))
                {
                // Servers is narrowed to admin-enabled servers whose ids are keys of the map from
                // ExchangeServerUtil.getMailboxServers. orgIdStr must parse as a long here, or the
                // catch returns an empty list.
                Map<String, String> mailboxServers = ExchangeServerUtil.getMailboxServers(new Long(orgIdStr), "allVersions");
                Object[] serversIDs = mailboxServers.keySet().toArray();
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, "ADMIN_ENABLED"),true,0));
                criteria = criteria.and(new Criteria(Column.getColumn("Servers", "SERVER_ID"),serversIDs,8));
                }

                else if ( tableName.equals( "PrivateStores" ) )
                {
                    // The org and deleted conditions on PrivateStores move into the join condition
                    // together with the SERVER_ID match. The WHERE criteria is then replaced by
                    // Servers.ADMIN_ENABLED true, so a store is kept only when its joined server
                    // is admin-enabled.
                    Criteria c = criteria.and( new Criteria( Column.getColumn( "PrivateStores", "SERVER_ID" ), Column.getColumn( "Servers", "SERVER_ID" ), 0 ) );
                    Join join1 = new Join( "PrivateStores", "Servers", c, 2 );
                    sq.addJoin( join1 );
                    criteria = new Criteria( Column.getColumn( "Servers", "ADMIN_ENABLED" ), true, 0 );
                }
                else if(tableName.equals("Ndrcodes"))
                {
                	// Ndrcodes drops all criteria, so every row is returned even though the table
                	// is not in tableNameList.
                	criteria = null;
                }
            }
            else
            {
            	// Listed tables get no criteria. The exception is O365Domains, which is limited to
            	// the given accountId when one is supplied.
            	if ( tableName.equals("O365Domains") && accountId != null) 
            		criteria = new Criteria(Column.getColumn(tableName, "APP_CONFIG_ID"), accountId, 0);
            }
            
            sq.setCriteria(criteria);
            DataObject dao = CommonUtil.getPersistence().get(sq);
            // Only rows of tableName are read back; for PrivateStores the joined Servers rows are
            // not iterated.
            Iterator<Row> it = dao.getRows(tableName);
            while(it.hasNext()) {
            	 Map<String, Object> filterValueMap = new HashMap<>();
            	 Row rw = it.next();
                 if(rw.get(idColumnName) != null) {
                     filterValueMap.put("id", rw.get(idColumnName));
                 }
                if(rw.get(valueColumnName)!=null) {
                    // The value column must hold a String; any other type throws, and the catch
                    // returns the rows gathered so far.
                    filterValueMap.put("name", (String)rw.get(valueColumnName));
                }
                filterValueList.add(filterValueMap);
			}
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return filterValueList;
    }
    
	/**
	 * Each filterInputs value holds filterName, filterValue (a JSON object whose keys are the
	 * selected ids), relOperator ("equals" or another value for the negated form) and, for OU
	 * filters, isInheritChild. Returns null when no filter adds a clause. Otherwise it returns the
	 * clauses joined with AND, e.g. T.ID IN ('1','2') AND (T.MODE&4= 4).
	 */
	public static String getFilterCriteriaStr(DataObject dataObject, Map<String, Map<String, String>> filterInputs) 
	{
        String filterCriteria=null;
		try
		{
			if(filterInputs!=null && !filterInputs.isEmpty())
			{
				// These locals carry over between iterations. tableName, columnName and filtertype
				// keep the previous filter's values when a lookup field is null or the lookup
				// throws.
				String columnName="",tableName="",operator="",value="",airthmaticoperator="",filtertype="";
				Iterator<String> iterator = filterInputs.keySet().iterator();
				while(iterator.hasNext())
				{
				  Object key=iterator.next();
				  Map<String, String> filterMap = filterInputs.get(key);
				  value = filterMap.get("filterValue");
				  JSONObject json=new JSONObject(value);
				  // A filter is skipped only when relOperator is "equals" and the selection is
				  // empty or contains the key "0" or the empty key. With any other operator the
				  // filter is always processed.
				  if((!json.has("0") && !json.has("") && json.length()!=0) || !filterMap.get("relOperator").equals("equals"))
				  {
					  String filterName =  filterMap.get("filterName");
					  Criteria criteria = new Criteria(Column.getColumn("Filters", "FILTER_NAME"), filterName, 0);
					  try
					  {
						  if(!dataObject.isEmpty())
						  {
	                		// When TARGET_TABLE_NAME or TARGET_ID_COLUMN_NAME is set, it overrides
	                		// the table or id column the clause is written against.
	                		Row rw = dataObject.getRow("Filters",criteria);
	                		if(rw.get("TARGET_TABLE_NAME")!=null)
	                		{
	                			tableName = (String) rw.get("TARGET_TABLE_NAME");
	                		}
	                		else
	                		{
	                			tableName = (String) rw.get("TABLE_NAME");
	                		}
	                		if(rw.get("TARGET_ID_COLUMN_NAME")!=null)
	                		{
	                			columnName = (String) rw.get("TARGET_ID_COLUMN_NAME");
	                		}
	                		else
	                		{
	                			columnName = (String) rw.get("ID_COLUMN_NAME");
	                		}
	                		if(rw.get("FILTER_TYPE")!=null)
	                			filtertype = (String) rw.get("FILTER_TYPE");
						  }
					  }
					  catch(Exception e)
					  {
						  e.printStackTrace();
					  }
					  // A "0" key gets here only with a non-equals operator, and it forces "= ".
					  // Otherwise equals maps to IN (and = for bit tests), and any other operator
					  // maps to NOT IN (and !=).
					  if(json.has("0"))
					  {
						  operator="= ";
					  }
					  else
					  {
						  if(filterMap.get("relOperator").equals("equals"))
						  {   
							  airthmaticoperator="= ";
							  operator="IN ";
						  }
						  else
						  {
							  airthmaticoperator="!= ";
							  operator="NOT IN ";
						  }
					  }
					  // The first clause starts the string; later clauses are prefixed with AND.
					  if(filterCriteria==null)
					  {
						  filterCriteria=new String();
					  }
					  else
					  {
						  filterCriteria=filterCriteria.concat(" AND ");
					  }
					  if(filtertype .equals("DEFAULT"))
					  {
						  if(filterName.equalsIgnoreCase("Error Description"))
						  {
							  ArrayList<String> idList = new ArrayList<String>();
							  value="";
							  Iterator keyItr=json.keys(); 
							  while( keyItr.hasNext() ) 
							  { 
								  String keyValue=(String)keyItr.next();
								  // Builds a comma-separated list of quoted, escaped keys, e.g.
								  // keys 404 and 500 give '404','500'.
								  value=(value.equalsIgnoreCase(""))?value:value+",";
								  value=value+"'"+queryGenerator.escapeCharacters(keyValue)+"'";
								  idList.add( keyValue );
							  }
							  // When the "others" key is selected, the clause is rebuilt from the
							  // HttpStatusCodesFilter ids returned for the selected key list, and
							  // the operator is inverted, so equals becomes NOT IN. If the lookup
							  // finds nothing, '' is used, so the SQL list is never empty.
							  if(json.has("others"))
							  {
								  value = "";
								  Criteria crit = new Criteria( Column.getColumn( "HttpStatusCodesFilter", "HTTP_STATUS_CODE_ID" ), idList.toArray(new String[idList.size()]),9 );
								  DataObject dao = CommonUtil.getPersistence().get( "HttpStatusCodesFilter", crit );
								  if(!dao.isEmpty()) 
								  {
									  Iterator<Row> iter=dao.getRows("HttpStatusCodesFilter");
									  while(iter.hasNext())
									  {
										  Row row=iter.next();
										  value=(value.equalsIgnoreCase(""))?value:value+",";
										  value=value+"'"+(String)row.get("HTTP_STATUS_CODE_ID")+"'";
									  }
								  }
								  operator=(filterMap.get("relOperator").equals("equals"))?"NOT IN":"IN";
								  value=value.equals("")?"''":value;
								  filterCriteria=filterCriteria+tableName+"."+columnName+" "+operator+" ("+value+")";
							  }
							  else
							  {
								  filterCriteria=filterCriteria+tableName+"."+columnName+" "+operator+" ("+value+")";
							  }
						  }
						  else if(filterName.equalsIgnoreCase("OrganizationalUnits"))
						  {
							  // Selected keys are OU GUIDs, converted to DNs here; matching is a
							  // suffix pattern LIKE '%dn'.
							  operator = (filterMap.get("relOperator").equals("equals"))? "LIKE":"NOT LIKE";
					    	  ArrayList ouDNList = new ArrayList();
							  Iterator keyItr=json.keys(); 
							  while( keyItr.hasNext() ) 
							  { 
								  String keyValue=(String)keyItr.next();
								  ouDNList.add( OUUtil.getOUDNFromGUID(keyValue) );
							  }
							  String parentOUCriteria = getOUFilterCriteria( ouDNList ,operator, tableName, columnName );
							  String childOUCriteria = getChildOUFilterCriteria(ouDNList ,operator, tableName, columnName );
					    	  // With isInheritChild "true" and at least one child clause, LIKE
					    	  // gives (parents) AND (children) and NOT LIKE gives (parents OR
					    	  // children); otherwise only the parent clause is used.
					    	  // isInheritChild must be present, or the call throws and the outer
					    	  // catch returns the string built so far.
					    	  if( filterMap.get("isInheritChild").equalsIgnoreCase("true") && !childOUCriteria.equalsIgnoreCase("") )
								  filterCriteria = (operator.equalsIgnoreCase("LIKE"))?filterCriteria + "("+parentOUCriteria+") AND ("+childOUCriteria+")":
									  filterCriteria +"("+parentOUCriteria+" OR "+childOUCriteria+")";
							  else
								  filterCriteria = filterCriteria +"("+parentOUCriteria+")";  
					    	 
						  }
						  else if(filterName.equalsIgnoreCase("PFUsers") || filterName.equalsIgnoreCase("Group PFAdmin"))
						  {
							  // Each selected key becomes a suffix LIKE, joined with OR for equals
							  // and with AND for the negated form.
							  operator = (filterMap.get("relOperator").equals("equals"))? "LIKE":"NOT LIKE";
							  String queryOperator = operator.equalsIgnoreCase("LIKE") ? " OR ": " AND ";
							  filterCriteria = filterCriteria+"(";
							  Iterator keyItr=json.keys(); 
							  while( keyItr.hasNext() ) 
							  { 
								  String keyValue=(String)keyItr.next();
								  // No separator is added right after the opening parenthesis,
								  // whether it starts the string or follows an earlier clause's
								  // AND, e.g. keys a and b give (T.C LIKE '%a' OR T.C LIKE '%b').
								  filterCriteria =  (filterCriteria.endsWith(" AND ("))?filterCriteria:
						            		filterCriteria + ((filterCriteria.equalsIgnoreCase("(")) ? "" : queryOperator);
								  filterCriteria=filterCriteria+tableName+"."+columnName+" "+operator+" '%"+queryGenerator.escapeCharacters(keyValue)+"'";
							  }
							  filterCriteria= filterCriteria+")";
						  }
						  else
						  {
							  value="";
							  Iterator keyItr=json.keys(); 
							  while( keyItr.hasNext()) 
							  { 
								  String keyValue=(String)keyItr.next();
								  value=(value.equalsIgnoreCase(""))?value:value+",";
								  value=value+"'"+queryGenerator.escapeCharacters(keyValue)+"'";
							  }
							  filterCriteria=filterCriteria+tableName+"."+columnName+" "+operator+" ("+value+")";
						  }
					  }
					  else if(filtertype .equals("AIRTHMATIC"))
					  {
						  // Keys must parse as longs; a non-numeric key throws, and the outer
						  // catch returns the string built so far.
						  value="";
						  Iterator keyItr=json.keys(); 
						  while( keyItr.hasNext()) 
						  { 
							  String keyValue=(String)keyItr.next();
							  value=(value.equalsIgnoreCase(""))?value:value+",";
							  value=value+Long.parseLong(keyValue);
						  }
						  // With the "0" key, the values are compared as one list using the "= "
						  // operator.
						  if(json.has("0"))
						  {
							  filterCriteria=filterCriteria+tableName+"."+columnName+" "+operator+" ("+value+")";
						  }
						  else
						  {
							  // Otherwise each value becomes a bit test. For example, equals with
							  // keys 4 and 8 gives (T.C&4= 4 OR T.C&8= 8), and the negated form
							  // gives (T.C&4!= 4 AND T.C&8!= 8).
							  String queryOperator = airthmaticoperator.equals("= ") ? " OR " : " AND ";
							  String arithCriteria = "";
							  for(String bit : value.split(","))
							  {
								  arithCriteria = arithCriteria + (arithCriteria.equals("") ? "" : queryOperator) + tableName+"."+columnName+"&"+bit+airthmaticoperator+bit;
							  }
							  filterCriteria=filterCriteria+"("+arithCriteria+")";
						  }
					  }
				  }
				  
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
        return filterCriteria;
	}
	
	/**
	 * Joins one suffix pattern per DN, with OR for LIKE and AND for NOT LIKE. An empty list gives
	 * an empty string, which the caller wraps as ().
	 */
	private static String getOUFilterCriteria( ArrayList ouDNList ,String operator, String tableName, String columnName ) 
	{
		String filterCriteria = "";
		String queryOperator = operator.equalsIgnoreCase("LIKE") ? " OR ": " AND ";
		for(int i=0; i<ouDNList.size(); i++ )
		{
			filterCriteria =  filterCriteria + 
            		(filterCriteria.equalsIgnoreCase("")? "" : queryOperator);
			filterCriteria=filterCriteria+tableName+"."+columnName+" "+operator+" '%"+queryGenerator.escapeCharacters( (String)ouDNList.get(i) )+"'";
		}
		return filterCriteria;
	
	}
	/**
	 * For each parent DN, adds a clause for every child OU from OUUtil.getChildOU that is not
	 * itself selected, using the inverse operator. The operator parameter is reused as the joiner:
	 * LIKE parents produce child NOT LIKE clauses joined with AND, and NOT LIKE parents produce
	 * child LIKE clauses joined with OR. Returns an empty string when there is no such child.
	 */
	private static String getChildOUFilterCriteria( ArrayList parentOuList ,String operator, String tableName, String columnName ) 
	{
		String filterCriteria = "";
		String childOperator = operator.equalsIgnoreCase("LIKE") ? "NOT LIKE": "LIKE";
		operator = operator.equalsIgnoreCase("LIKE") ? " AND ": " OR ";
		for(int i=0; i<parentOuList.size(); i++ )
		{
			String parentDN  = (String)parentOuList.get(i);
			ArrayList childOuList = OUUtil.getChildOU(parentDN);
			for( int j=0; j<childOuList.size(); j++ )
			{
				String childDN = (String)childOuList.get(j);
				// Skipping selected children keeps a child clause from contradicting the parent
				// clause for an OU that was picked directly.
				if( !parentOuList.contains(childDN))
				{
					filterCriteria =  filterCriteria + 
		            		(filterCriteria.equalsIgnoreCase("")? "" : operator);
					filterCriteria=filterCriteria+tableName+"."+columnName+" "+childOperator+" '%"+queryGenerator.escapeCharacters(childDN)+"'";
				
				}
					
			}
		}
		return filterCriteria;
	
	}
	

}
