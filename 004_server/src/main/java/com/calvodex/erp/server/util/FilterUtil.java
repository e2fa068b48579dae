/*
 * Builds report filters for the UI and turns the chosen filter values into query conditions.
 * getFilterDetails and getFilterDetailsEmber read a report's ReportFilterMap rows and order the
 * linked Filters rows by PRIORITY. They attach each filter's selectable values from
 * getFilterValues or getFilterValuesEmber. getFilterCriteriaStr turns submitted selections into an
 * SQL condition string whose values sit in $$key$$ placeholders, recorded with their types in the
 * caller's parameterizedTable. formCriteria and getFilterCriteria instead build Criteria objects:
 * each filter is resolved to a set of Mailbox IDs through getCriteria and its lookup helpers, then
 * the sets are joined with andCriteria and orCriteria.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.MoreObjects;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterUtil {

    /**
     * Lower-case names of tables whose filter values are read without the ORG_ID and DELETED
     * conditions. getFilterValues and getFilterValuesEmber compare it against
     * tableName.toLowerCase(), so every entry must stay lower-case.
     */
    public static ArrayList tableNameList = null;
    /**
     * Shared generator that escapes literal values written into SQL text and converts
     * "true"/"false" keys into the database's boolean form.
     */
    public	static QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();

    static {
        tableNameList =  new ArrayList();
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
     * Same as the four-argument form with popupFlag false, so popup filters come back with an
     * empty value list.
     */
    public static List<Map<String,Object>> getFilterDetails(DataObject dataObject,String orgIdStr, Object accountId) {
    	return getFilterDetails(dataObject,orgIdStr, accountId, false);
    }

	/**
	 * Returns one map per report filter, in ascending PRIORITY order, with keys filterName,
	 * filterDisplayName, filterValues, filterType and popupId. dataObject must hold both the
	 * ReportFilterMap rows and the Filters rows they point to. On any exception the stack trace is
	 * printed and the maps built so far are returned.
	 */
	public static List<Map<String,Object>> getFilterDetails(DataObject dataObject,String orgIdStr, Object accountId, boolean popupFlag) {
		List<Map<String,Object>> filterList = new ArrayList<Map<String,Object>>();
        // The TreeMap keyed by PRIORITY gives the ordering. If two mappings share a priority, only
        // the later Filters row is kept.
        Map<Integer,Row> sortedFilterMap = new TreeMap<Integer, Row>();
        try
        {
            if(dataObject.size("ReportFilterMap")>0)
            {
                Iterator<Row> iterator = dataObject.getRows("ReportFilterMap");
                while(iterator.hasNext())
                {
                    Row reportFilterRow = iterator.next();
                    Criteria criteria=new Criteria(Column.getColumn("Filters", "FILTER_ID"),reportFilterRow.get("FILTER_ID"),QueryConstants.EQUAL);
                    Row filterRow = dataObject.getRow("Filters", criteria); //to get the details of the filters of the report

                    // The cast requires PRIORITY to be an Integer. A null priority makes the
                    // TreeMap throw, which ends the whole method through the catch below.
                    sortedFilterMap.put(((Integer)reportFilterRow.get("PRIORITY")), filterRow);
                }

                Set keys=sortedFilterMap.keySet();
                Iterator itr=keys.iterator();
                while(itr.hasNext())
                {
                	Map<String,Object> filterMap = new HashMap<String,Object>();

                    int id=(Integer)itr.next();
                    Row filterRow=sortedFilterMap.get(id);

                    String filterName=(String)filterRow.get("FILTER_NAME");     //get the filter name
                    String filterDisplayName=(String)filterRow.get("DISPLAY_NAME");
                    String tableName=(String)filterRow.get("TABLE_NAME");
                    String idColumnName=(String)filterRow.get("ID_COLUMN_NAME");
                    String valueColumnName=(String)filterRow.get("VALUE_COLUMN_NAME");
                    List<Map<String,Object>> filterValues = new ArrayList<Map<String,Object>>();
                    Long popupId=(Long)filterRow.get("POPUP_ID");

                    // Values are fetched only for filters without a popup, unless popupFlag asks
                    // for them; popup filters otherwise keep the empty list created above.
                    if(popupId==null || popupFlag)
                    {
                    	filterValues = getFilterValues(orgIdStr, accountId, tableName, idColumnName, valueColumnName);
                    }

                    filterMap.put("filterName", filterName);
                    filterMap.put("filterDisplayName", filterDisplayName);
                    filterMap.put("filterValues", filterValues);
                    filterMap.put("filterType", filterRow.get("VALUE_COMPONENT_TYPE"));
                    filterMap.put("popupId", filterRow.get("POPUP_ID"));

                    filterList.add(filterMap);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
            return filterList;
	}

		/**
		 * Lists the selectable values of one filter as maps. Four tables get fixed lists built
		 * from resource-bundle labels, where id and value are the same string and id "0" is the
		 * All entry. Any other table is queried, and each row gives a map with id from
		 * idColumnName and name from valueColumnName. That name is not localized and the map has
		 * no value key. Errors are printed and the list built so far is returned.
		 */
		public static List<Map<String,Object>> getFilterValues(String orgIdStr, Object accountId, String tableName, String idColumnName, String valueColumnName)
		{
	        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	        List<Map<String,Object>> filterValueList = new ArrayList<Map<String,Object>>();
	        // The query is built up front, but only the database branch uses it. Selecting "*"
	        // fetches every column, so any idColumnName or valueColumnName can be read.
	        SelectQuery sq  = new SelectQueryImpl(Table.getTable(tableName));
	        sq.addSelectColumn(Column.getColumn(null,"*"));

	        try {
	        if(tableName.equals("LicenseStatus"))
	        {
	        	   // Index i ties each label to val[i]: "0" is All, then "true" for managed and
	        	   // "false" for unmanaged.
	        	   String[] name={"--"+rb.getString("erp.report.common.text_all")+"--",rb.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"),rb.getString("erp.admin.licenseMgmt.status_msg_unmanaged_mailbox")};
	        	   String[] val={"0","true","false"};
	        	   for(int i=0;i<3;i++)
	               {
	            	   Map<String,Object> filterValueMap = new HashMap<String,Object>();
	            	   filterValueMap.put("id",val[i]);
	                   filterValueMap.put("value",val[i]);
	                   filterValueMap.put("name",name[i]);
	                   filterValueList.add(filterValueMap);
	               }
	        }
	        else if(tableName.equals("DistributionGroupType"))
	        {
	        	   String[] name={"--"+rb.getString("erp.report.common.text_all")+"--",rb.getString("erp.report.distributionLists.distList.type_distribution"),rb.getString("erp.report.distributionLists.distList.type_security")};
	        	   // Here each stored value is the resource key itself, the same key whose
	        	   // translation is used as the display name.
	        	   String[] val={"0","erp.report.distributionLists.distList.type_distribution","erp.report.distributionLists.distList.type_security"};
	        	   for(int i=0;i<3;i++)
	               {
	            	   Map<String,Object> filterValueMap = new HashMap<String,Object>();
	            	   filterValueMap.put("id",val[i]);
	                   filterValueMap.put("value",val[i]);
	                   filterValueMap.put("name",name[i]);
	                   filterValueList.add(filterValueMap);
	               }
	        }
	        else if(tableName.equals("DistributionGroupScope"))
	        {
	        	   String[] name={"--"+rb.getString("erp.report.common.text_all")+"--",rb.getString("erp.report.distributionLists.distList.scope_global"),rb.getString("erp.report.distributionLists.distList.scope_domain_local"),rb.getString("erp.report.distributionLists.distList.scope_universal")};
	        	   String[] val={"0","erp.report.distributionLists.distList.scope_global","erp.report.distributionLists.distList.scope_domain_local","erp.report.distributionLists.distList.scope_universal"};
	        	   for(int i=0;i<4;i++)
	               {
	            	   Map<String,Object> filterValueMap = new HashMap<String,Object>();
	            	   filterValueMap.put("id",val[i]);
	                   filterValueMap.put("value",val[i]);
	                   filterValueMap.put("name",name[i]);
	                   filterValueList.add(filterValueMap);
	               }
	        }
	        else if(tableName.equals("DistributionMemberType"))
            {
        	   String[] name={"--"+rb.getString("erp.report.common.text_all")+"--",rb.getString("erp.report.distributionLists.distListMember.type_mailbox"),rb.getString("erp.report.distributionLists.distListMember.type_mail_enabled_user"),rb.getString("erp.report.distributionLists.distListMember.type_user"),
        			   rb.getString("erp.report.distributionLists.distListMember.type_group"),rb.getString("erp.report.distributionLists.distListMember.type_contact"),rb.getString("erp.report.distributionLists.distListMember.type_public_folder"),rb.getString("erp.report.distributionLists.distListMember.type_dynamic_distribution_group")};
        	   String[] val={"0","erp.report.distributionLists.distListMember.type_mailbox","erp.report.distributionLists.distListMember.type_mail_enabled_user","erp.report.distributionLists.distListMember.type_user","erp.report.distributionLists.distListMember.type_group","erp.report.distributionLists.distListMember.type_contact","erp.report.distributionLists.distListMember.type_public_folder"
        			   ,"erp.report.distributionLists.distListMember.type_dynamic_distribution_group"};
        	   // The loop bound must match the eight entries of both arrays. Adding a member type
        	   // means growing name, val and this bound together.
        	   for(int i=0;i<8;i++)
               {
            	   Map<String,Object> filterValueMap = new HashMap<String,Object>();
            	   filterValueMap.put("id",val[i]);
            	   filterValueMap.put("value",val[i]);
                   filterValueMap.put("name",name[i]);
                   filterValueList.add(filterValueMap);
               }
            }
	        //Filter values depends on organization level
	        else
	        {
	        	Criteria criteria = null, sqCriteria;
	        	// Tables not in tableNameList are limited to the caller's organization and to rows
	        	// not marked deleted. Listed tables start with no condition at all.
	        	if (!tableNameList.contains(tableName.toLowerCase())){
	        	criteria=new Criteria(Column.getColumn(tableName, "ORG_ID"), orgIdStr, QueryConstants.EQUAL);
	        	criteria=criteria.and(new Criteria(Column.getColumn(tableName,"DELETED"),false,QueryConstants.EQUAL));  //Removes the deleted entries

	                if(tableName.equals("Domains"))
	                {
	                 criteria=criteria.and(new Criteria(Column.getColumn("Domains","ADMIN_STATUS"),true,QueryConstants.EQUAL));
	                }
	                else if(tableName.equals("Servers"))
	                {
	                  criteria=criteria.and(new Criteria(Column.getColumn(tableName,"ADMIN_ENABLED"),true,QueryConstants.EQUAL));
	                }
	                else if(tableName.equals("PrivateStores"))
	                {
	                    // Here the organization and DELETED conditions move into the join's ON
	                    // clause together with the PrivateStores-to-Servers link. The WHERE
	                    // condition becomes the enabled-server test alone.
	                    sqCriteria=criteria.and(new Criteria(Column.getColumn("PrivateStores","SERVER_ID"),Column.getColumn("Servers","SERVER_ID"),QueryConstants.EQUAL));
	                    Join join1=new Join("PrivateStores","Servers",sqCriteria,Join.INNER_JOIN);      //To exclude those private stores that belong to a disabled server
	                    sq.addJoin(join1);
	                    criteria=new Criteria(Column.getColumn("Servers","ADMIN_ENABLED"),true,QueryConstants.EQUAL);
	                }
	           	    else if(tableName.equals("Ndrcodes"))
	           	    {
	           	      // Ndrcodes drops the organization and DELETED conditions, so all of its rows
	           	      // are listed.
	           	      criteria=null;
	           	    }
	            }
	        	else if(tableName.equals("O365Domains") && accountId != null ){
	        		criteria=new Criteria(Column.getColumn(tableName, "APP_CONFIG_ID"), accountId, QueryConstants.EQUAL);
	        	}
	        	//Constructing the SQ query
	            sq.setCriteria(criteria);
	            // A null criteria here makes the query return every row of the table.
	            DataObject dao = CommonUtil.getPersistence().get(sq);
	            Iterator<Row> it = dao.getRows(tableName);
	        	

                while(it.hasNext())
                {
                	Map<String,Object> filterValueMap = new HashMap<String,Object>();
                    Row rw = it.next();
                    // Null id or name columns are left out of the map rather than stored as null.
                    if(rw.get(idColumnName)!=null){
                    	filterValueMap.put("id", rw.get(idColumnName));
                    }
	               if(rw.get(valueColumnName)!=null){
	            	   filterValueMap.put( "name",(String)rw.get(valueColumnName));
	               }

	                filterValueList.add(filterValueMap);  //adds the complete map containing the IDs and the corresponding values
                }

	        }

	        }
			    catch(Exception e){
			    	e.printStackTrace();
			    }

		   return filterValueList;
		}

	/**
	 * Builds an SQL condition string from the submitted filters. Returns null when filterInputs is
	 * null or empty, or when every entry is skipped. Each filterInputs entry holds filterName,
	 * relOperator ("equals", or anything else for not equals) and filterValue as JSON object text
	 * whose keys or values are the selections. It may also hold isInheritChild and isMultiFilter.
	 * The Filters row named by filterName supplies the target table and column. Conditions are
	 * joined with AND, and most values go into parameterizedTable under a key that is also written
	 * as $$key$$ in the string, with a sibling key ending in _type naming its type.
	 */
	public static String getFilterCriteriaStr(DataObject dataObject, Map<String, Map<String, String>> filterInputs, boolean isEmberAPI, JSONObject parameterizedTable) {
		String filterCriteria=null;
		try{
			if(filterInputs==null || filterInputs.isEmpty())
			{
				return filterCriteria;
			}

			// These locals live outside the loop. If the Filters lookup below throws, or
			// dataObject is empty, the previous entry's table, column and filter type are used
			// again.
			String columnName="";
			String tableName = "";
			String replaceColumnName = "";
			String replaceTableName = "";
			String operator="";
			String value = "";
			String paramValue = "";
			String airthmaticoperator = "";
			String filtertype ="";
			Iterator<String> iterator=filterInputs.keySet().iterator();

			// count is the position of the entry being read and is appended to each placeholder
			// key, which keeps keys unique across entries. Skipped entries still advance it.
			int count = 0;
			while(iterator.hasNext())
			{
				Object key = iterator.next();
				Map<String, String> filterMap=filterInputs.get(key);
				value=filterMap.get("filterValue");
					// A filterValue that is not valid JSON throws here and ends the whole method
					// through the outer catch, which returns the conditions built so far.
					JSONObject json = new JSONObject(value);
					// Selecting All (key "0"), an empty key, or nothing at all under equals means
					// no restriction, so the entry adds no condition.
					if(json.has("0") || json.has("") || json.length() == 0){
					if(filterMap.get("relOperator").toString().equals("equals"))
					{
						count++;
						continue;
					}
				}
				String filterName=filterMap.get("filterName");

				Criteria criteria=new Criteria(Column.getColumn("Filters", "FILTER_NAME"), filterName,
						QueryConstants.EQUAL);
				try
				{
					if(!(dataObject.isEmpty()))
					{
					Row rw=dataObject.getRow("Filters", criteria);
					
					if(rw.get("TARGET_TABLE_NAME")!=null)
					{
					tableName=(String)rw.get("TARGET_TABLE_NAME"); //get the corresponding table name
					}
					else
					{
						tableName=(String)rw.get("TABLE_NAME"); //get the corresponding table name
					}
					
					if(rw.get("TARGET_ID_COLUMN_NAME")!=null)
					{
						columnName= (String)rw.get("TARGET_ID_COLUMN_NAME");
					}
					else
					{
						columnName=(String)rw.get("ID_COLUMN_NAME");
					}
					
					// Placeholder keys are built as table_columnN in lower case. Example: table
					// Mailbox, column RECIPIENT_TYPE and count 1 give recipient_type1, which is
					// rewritten below to recipient__1. The key is then mailbox_recipient__1 and
					// its type key is mailbox_recipient__1_type.
					replaceTableName = tableName.toLowerCase(); 
					replaceColumnName = columnName.toLowerCase()+count;
					// Every occurrence of _type becomes two underscores, so no value key contains
					// the _type text that marks the type keys.
					if(replaceColumnName.contains("_type")){
						replaceColumnName = replaceColumnName.replaceAll("_type", "__");
					}
					if(rw.get("FILTER_TYPE")!=null){
						filtertype=(String)rw.get("FILTER_TYPE"); //get the filter type
					}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				// Key "0" only gets here with a not-equals operator, since the equals case was
				// skipped above. It is then compared with = against the value list.
				if(json.has("0"))  //This is for filtering the default case = all
				{
					operator="= ";
				}
				else if(filterMap.get("relOperator").toString().equals("equals"))
				{
					// airthmaticoperator serves the bitwise AIRTHMATIC form and operator serves
					// the list forms.
					airthmaticoperator="= ";
					operator="IN ";
				}
				else
				{
					airthmaticoperator = "!= ";
					operator="NOT IN ";
				}

				// The first condition starts the string, and each later one is preceded by AND.
				if(filterCriteria==null){
					filterCriteria=new String();
				}
				else{
					filterCriteria=filterCriteria.concat(" AND ");    //To take value from every column operator=AND

				}

				// DEFAULT filters are handled by name. Any name not matched falls through to the
				// generic list form at the end of this branch.
				if(filtertype.equals("DEFAULT")){
					paramValue = "";
					// Each JSON key may hold several comma-separated status codes, and every piece
					// goes into idList and into paramValue. For example, keys "400,404" and "500"
					// give paramValue "400,404,500,".
					if(filterName.equalsIgnoreCase("Error Description"))
						{
							ArrayList<String> idList = new ArrayList<String>();
							value = "";
							Iterator keyItr = json.keys();
							while(keyItr.hasNext())
							{
								String keyValue= (String) keyItr.next();
								String temp[] = keyValue.split(",");
								for(int i=0;i<temp.length;i++){
									value = (!value.equalsIgnoreCase("")) ? (value + ",") : value;
									value = (value) + "'" + queryGenerator.escapeCharacters(temp[i]) + "'";
									idList.add(temp[i]);
									paramValue = paramValue + temp[i] + ",";
								}
							}
							// Only the first key returned by json.keys() is checked for the text
							// "others".
							keyItr = json.keys();
							if(keyItr.hasNext())
							{
								String keyValue= (String) keyItr.next();
								// With others chosen, the condition switches to the complement. It
								// lists the HttpStatusCodesFilter codes that were not selected;
								// equals becomes NOT IN that list and not equals becomes IN it.
								if(keyValue.indexOf("others") != -1){
									value = "";
									Criteria crit = new Criteria(Column.getColumn("HttpStatusCodesFilter", "HTTP_STATUS_CODE_ID"),(String[])idList.toArray(new String[idList.size()]),QueryConstants.NOT_IN);
									DataObject dao = CommonUtil.getPersistence().get("HttpStatusCodesFilter",crit);
									String codeList = "";
									if(!dao.isEmpty())
									{
										Iterator<Row> iter = dao.getRows("HttpStatusCodesFilter");

										while(iter.hasNext())
										{
											Row row=iter.next();
											value = (!value.equalsIgnoreCase("")) ? (value + ",") : value;
											value = (value) + "'" + (String)row.get("HTTP_STATUS_CODE_ID") + "'";
											codeList = codeList + (String)row.get("HTTP_STATUS_CODE_ID") + ",";
										}
									}
									operator  = (filterMap.get("relOperator").toString().equals("equals")) ? "NOT IN":"IN";

									value = (value.equals("")) ? "''":value;
									// The placeholder value has the same trailing-comma form as
									// paramValue, for example "401,403,".
									parameterizedTable.put(replaceTableName + "_" + replaceColumnName,codeList);
									parameterizedTable.put(replaceTableName + "_" + replaceColumnName + "_type", "StringArray");
									filterCriteria = filterCriteria + tableName + "." + columnName + " " + operator + " (" + "$$" + replaceTableName + "_" + replaceColumnName + "$$" + ")";
								}
								else{
									parameterizedTable.put(replaceTableName + "_" + replaceColumnName,paramValue);
									parameterizedTable.put(replaceTableName + "_" + replaceColumnName + "_type", "StringArray");
									filterCriteria = filterCriteria + tableName + "." + columnName + " " + operator + " (" + "$$" + replaceTableName + "_" + replaceColumnName + "$$" + ")";
								}
					}

			}
				else if(filterName.equalsIgnoreCase("OrganizationalUnits")){

					// OU conditions are written as inline text with escaped values, not as
					// placeholders. Each GUID key is first turned into its distinguished name.
					operator=filterMap.get("relOperator").toString().equals("equals")?"LIKE":"NOT LIKE";  //Building a condition depending on the relOperator

					ArrayList ouDNList=new ArrayList();

					Iterator keyItr = json.keys();
					while(keyItr.hasNext()){
						String keyValue=(String) keyItr.next();
						ouDNList.add(OUUtil.getOUDNFromGUID(keyValue));

					}
					String parentOUCriteria,childOUCriteria;
					parentOUCriteria=getOUFilterCriteria(ouDNList,operator,tableName,columnName);   // Get the criteria of the parent OUs.

					// Terms for the child OUs of the selected ones that are not themselves
					// selected, written with the opposite operator.
					childOUCriteria=getChildOUFilterCriteria(ouDNList,operator,tableName,columnName);
					
					// isInheritChild must be present; a missing key throws and ends the method
					// through the outer catch. With LIKE the result is (parents) AND (children);
					// with NOT LIKE the parent and child terms are joined by OR inside a single
					// pair of brackets.
					if(filterMap.get("isInheritChild").equalsIgnoreCase("true") && !childOUCriteria.equalsIgnoreCase(""))
					{
						if(operator.equalsIgnoreCase("LIKE"))
							filterCriteria=filterCriteria+"("+parentOUCriteria+")"+" AND ("+childOUCriteria+")";
						else
							filterCriteria=filterCriteria+"("+parentOUCriteria+ " OR "+childOUCriteria+")";
					}
						else
							filterCriteria=filterCriteria+"("+parentOUCriteria+")";

				}
				else if(filterName.equalsIgnoreCase("DistributionLists"))
				{
					// Uses the JSON values, not the keys; they are compared with the group's
					// CANONICAL_NAME below.
					operator=filterMap.get("relOperator").toString().equals("equals")?"IN":"NOT IN";
					List<String> list = new ArrayList<String>();
					Iterator<?> keyItr = json.keys();
					while(keyItr.hasNext()){
						String keyValue=(String) keyItr.next();
						list.add(json.getString(keyValue));
					}

					// A subselect of the member GUIDs of the named groups is rendered to SQL text
					// and embedded. The condition always tests Mailbox.MAILBOX_GUID, whatever
					// table the Filters row names.
					SelectQuery sq = new SelectQueryImpl(Table.getTable("DistributionMembers"));

		    	   	Join join =new Join("DistributionMembers", "DistributionGroups", new String[]{"DIST_GUID"}, new String[]{"DIST_GUID"}, Join.INNER_JOIN);

		    	   	Criteria crit = new Criteria(Column.getColumn("DistributionGroups", "CANONICAL_NAME"),list.toArray(),QueryConstants.IN);
		    	   	sq.addSelectColumn(Column.getColumn("DistributionMembers","DIST_MEMBER_GUID"));
		    	   	sq.addJoin(join);
		    	   	sq.setCriteria(crit);

		    	   	filterCriteria = filterCriteria+"Mailbox.MAILBOX_GUID"+" "+operator+" (" + (RelationalAPI.getInstance().getSelectSQL(sq)) + ")";
		    	}

				else if(filterName.equalsIgnoreCase("Group PFAdmin")) // No I18N
				{

					// Each key becomes its own LIKE term whose parameter is the key prefixed by %.
					// Terms are joined by OR for equals and by AND for not equals.
					operator = filterMap.get("relOperator").toString().equals("equals")?"LIKE":"NOT LIKE";
					String queryOperator = operator.equalsIgnoreCase("LIKE")?" OR ":" AND ";
					filterCriteria = filterCriteria + "(";
					int i=0;
					Iterator keyItr = json.keys();
					while(keyItr.hasNext()){
						String keyValue=(String) keyItr.next();
						// These two checks keep a join word off the first term. At that point the
						// string ends with " AND (" when earlier conditions exist, or is exactly
						// "(" when this is the first one.
						if(!filterCriteria.endsWith( " AND ("))
						{
							filterCriteria=filterCriteria + ((filterCriteria.equalsIgnoreCase("(") ? "":queryOperator));
						}
        				// Keys end in _0, _1 and so on, so each term has its own String parameter.
        				parameterizedTable.put(replaceTableName+"_"+replaceColumnName+"_"+i,"%"+keyValue);
	                    parameterizedTable.put(replaceTableName+"_"+replaceColumnName+"_"+i+"_type", "String");
						filterCriteria = filterCriteria + tableName+"."+columnName+" "+operator+" '$$"+replaceTableName+"_"+replaceColumnName+"_"+i+"$$'";
						i++;
					}
					filterCriteria = filterCriteria +")";
				}
				else if(filterName.equalsIgnoreCase("PFUsers")){ // No I18N

					operator = filterMap.get("relOperator").toString().equals("equals")?"LIKE":"NOT LIKE";
					String queryOperator = operator.equalsIgnoreCase("LIKE")?" OR ":" AND ";
					filterCriteria = filterCriteria + "(";
					int i=0;
					Iterator keyItr = json.keys();
					while(keyItr.hasNext()){
						// Unlike Group PFAdmin, this form reads the JSON values rather than the
						// keys.
						String keyValue=(String) json.get((String)keyItr.next());
						if(keyValue.contains("$"))
						{
							// Each $ in the value is turned into \$ before the value is stored as
							// a parameter.
							keyValue=keyValue.replaceAll("\\$", "\\\\\\$");
						}
						if(!filterCriteria.endsWith( " AND ("))
						{
							filterCriteria=filterCriteria + ((filterCriteria.equalsIgnoreCase("(") ? "":queryOperator));
						}
        				parameterizedTable.put(replaceTableName+"_"+replaceColumnName+"_"+i,"%"+keyValue);
	                    parameterizedTable.put(replaceTableName+"_"+replaceColumnName+"_"+i+"_type", "String");
						filterCriteria = filterCriteria + tableName+"."+columnName+" "+operator+" '$$"+replaceTableName+"_"+replaceColumnName+"_"+i+"$$'";
						i++;
					}
					filterCriteria = filterCriteria +")";
				}
				else if(filterName.equalsIgnoreCase("LicenseStatus"))
				{
	                   Iterator keyItr = json.keys();
	            	   // The list operator chosen above becomes a single comparison: NOT IN
	            	   // becomes !=, and both IN and = become =.
	            	   if(operator.equals("NOT IN ")){
	            		   operator = "!= ";
	            	   }
	            	   else{
	            		   operator = "= ";
	            	   }
	            	   String queryOperator = filterMap.get("relOperator").toString().equals("equals") ? " OR " : " AND ";
	            	   filterCriteria = filterCriteria + "(";
	            	   int i=0;
	            	   while(keyItr.hasNext()){

		            	   String keyValue=(String) keyItr.next();
		            	   if(i>0){
		            		   filterCriteria = filterCriteria + queryOperator;
		            	   }
		                   // Key "0" contributes the always-false term 1 = 0 instead of a
		                   // parameter. i still advances, so the next key's suffix skips that
		                   // index.
		                   if(keyValue.equals("0")){
		                	   filterCriteria=filterCriteria + "1 = 0";
		                   }
		                   else{
		                	   // Keys such as "true" or "false" are converted to the database's
		                	   // boolean form and typed Boolean.
		                	   value = queryGenerator.getDBBooleanValue(keyValue);
		                	   parameterizedTable.put(replaceTableName + "_" + replaceColumnName + "_" + i,value);
		                	   parameterizedTable.put(replaceTableName + "_" + replaceColumnName + "_" + i + "_type","Boolean");
		                	   filterCriteria = filterCriteria + tableName + "." + columnName + " " + operator + " (" + "$$" + replaceTableName + "_" + replaceColumnName + "_" + i + "$$" + ")";
		                   }
		                   i++;
	            	   }
	            	   filterCriteria = filterCriteria + ")";
				}
				else{
					paramValue = "";
					value = "";
					Iterator keyItr = json.keys();
					// For Ember calls with isMultiFilter set, each key may hold several
					// comma-separated values; for example, key "3,7" adds both 3 and 7. Otherwise
					// each key is one value. paramValue collects the raw values with a trailing
					// comma, such as "3,7,".
					if(isEmberAPI)
					{
						while(keyItr.hasNext()){
							if(filterMap.containsKey("isMultiFilter") && Boolean.parseBoolean(filterMap.get("isMultiFilter"))){
								String keyValue=(String) keyItr.next();
								String temp[] = keyValue.split(",");
								for(int i=0;i<temp.length;i++){
									value = (!value.equalsIgnoreCase("")) ? (value + ",") : value;
									value = (value) + "'" + queryGenerator.escapeCharacters(temp[i]) + "'";
									paramValue = paramValue + temp[i] + ",";
								}
							}
							else{
								String keyValue=(String) keyItr.next();
				            	paramValue = paramValue + keyValue + ",";
				            	value = (!value.equalsIgnoreCase("")) ? (value + ",") : value;
				            	value = (value) + "'" + queryGenerator.escapeCharacters(keyValue) + "'";
							}
	                    }
					}
					else{
						while(keyItr.hasNext()){
							String keyValue=(String) keyItr.next();
			            	paramValue = paramValue + keyValue + ",";
			            	value = (!value.equalsIgnoreCase("")) ? (value + ",") : value;
			            	value = (value) + "'" + queryGenerator.escapeCharacters(keyValue) + "'";
	                    }

					}
					// These named filters carry text values and are typed StringArray. Every other
					// generic filter is typed IntArray.
					if(!filterName.equalsIgnoreCase("Alert Object Type") && !filterName.equalsIgnoreCase("DistributionGroups") && !filterName.equalsIgnoreCase("DomainName")
                            && !filterName.equalsIgnoreCase("Reason") && !filterName.equalsIgnoreCase("DistributionGroupType") && !filterName.equalsIgnoreCase("DistributionGroupScope") && !filterName.equalsIgnoreCase("DistributionMemberType")){
						parameterizedTable.put(replaceTableName + "_" + replaceColumnName + "_type","IntArray");
					}
					else{
						parameterizedTable.put(replaceTableName + "_" + replaceColumnName + "_type","StringArray");
					}
					parameterizedTable.put(replaceTableName + "_" + replaceColumnName,paramValue);
					//The IS NULL alternative applies only to this column's condition
					String columnCriteria = tableName + "." + columnName + " " + operator + " ($$" + replaceTableName + "_" + replaceColumnName + "$$" + ")";
					// A NOT IN list alone drops rows whose column is NULL, because SQL comparisons
					// with NULL are not true, so those rows are added back.
					if(operator.equals("NOT IN ")){
						columnCriteria = "( "+columnCriteria + " OR "+tableName + "." + columnName+" IS NULL )";
					}
					// key is the filterInputs entry key, not a JSON key. For Department with entry
					// key "0" and the = form, rows with a NULL column also match.
					if(filterName.equalsIgnoreCase("Department") && key.equals("0") && operator.equals("= ")){
						columnCriteria = "( "+columnCriteria + " OR "+tableName + "." + columnName+" IS NULL )";
					}
					filterCriteria = filterCriteria + columnCriteria;
				}

			}
				else if (filtertype.equals("AIRTHMATIC")){

					paramValue = "";
					value = "";
					// AIRTHMATIC values are collected without quotes.
					Iterator keyItr = json.keys();
					while(keyItr.hasNext()){
						String keyValue=(String) keyItr.next();
		            	paramValue = paramValue + keyValue + ",";
		            	value = (!value.equalsIgnoreCase("")) ? (value + ",") : value;
		            	value = (value) + keyValue;
                    }
					// Key "0", reached only with not equals, compares the column with = against
					// the whole value list.
					if(json.has("0"))  //This is for filtering the default case = all
					{
					parameterizedTable.put(replaceTableName + "_" + replaceColumnName,paramValue);
					parameterizedTable.put(replaceTableName + "_" + replaceColumnName + "_type","IntArray");
					filterCriteria = filterCriteria + tableName + "." + columnName + " " + operator + " ("+"$$"+replaceTableName+"_"+replaceColumnName+"$$"+")";
					}
					else
					{
					// Produces "(col&$$k_0$$= $$k_0$$ OR ...)", one term a value. With value 4, equals keeps
					// rows where bit 4 is set and not equals keeps rows where it is not.
					String[] bits = value.split(",");
					filterCriteria = filterCriteria + "(";
					for(int i = 0; i < bits.length; i++){
						// Each value gets its own key with suffix _i. The key is typed IntArray
						// and holds one value with a trailing comma, for example "4,".
						String bitKey = replaceTableName + "_" + replaceColumnName + "_" + i;
						parameterizedTable.put(bitKey + "_type","IntArray");
						parameterizedTable.put(bitKey, bits[i] + ",");
						filterCriteria = filterCriteria + (i == 0 ? "" : (airthmaticoperator.equals("= ") ? " OR " : " AND ")) + tableName + "." + columnName + "&"+"$$"+bitKey+"$$"+airthmaticoperator+"$$"+bitKey+"$$";
					}
					filterCriteria = filterCriteria + ")";
					}
				}
				// Advances count after the entry has added its condition, matching the increment
				// for skipped entries.
				count++;
				}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return filterCriteria;
	}

	/**
	 * Joins one term per DN, written as "table.column op N'%dn'", using OR for LIKE and AND
	 * otherwise. With LIKE, a row matches when its column ends with any selected DN. Returns an
	 * empty string for an empty list.
	 */
	private static String getOUFilterCriteria(ArrayList ouDNList,String operator,String tableName,String columnName){


		String filterCriteria="";
		String queryOperator=operator.equalsIgnoreCase("LIKE")?" OR ":" AND ";

		for(int i=0;i<ouDNList.size();i++)
		{
			filterCriteria=filterCriteria+(filterCriteria.equalsIgnoreCase("")?"":queryOperator);  //adds the operator only if the filterCriteria is not empty
			filterCriteria=filterCriteria+tableName+"."+columnName+" "+operator+" "+"N'%"+queryGenerator.escapeCharacters((String)ouDNList.get(i))+"'";  //the escape function is used to escape the special characters.
		}

		return filterCriteria;
	}

	/**
	 * For every selected OU, lists its child OUs through OUUtil.getChildOU and adds a term for
	 * each child that is not itself selected. Children get the opposite operator: NOT LIKE joined
	 * by AND under LIKE, and LIKE joined by OR under NOT LIKE. Returns an empty string when no
	 * such child exists.
	 */
	private static String getChildOUFilterCriteria(ArrayList parentOuList,String operator,String tableName,String columnName){

		String filterCriteria="";

		String childOperator=operator.equalsIgnoreCase("LIKE")?"NOT LIKE":"LIKE";
		// The operator parameter is reused here to hold the join word, not the comparison.
		operator=operator.equalsIgnoreCase("LIKE")?" AND ":" OR ";
		
		for(int i=0;i<parentOuList.size();i++)
		{
			String parentDN=(String)parentOuList.get(i);
			ArrayList childOuList=OUUtil.getChildOU(parentDN);

			for(int j=0;j<childOuList.size();j++)
			{
				String childDN=(String)childOuList.get(j);
				if(!parentOuList.contains(childDN))
				{
					filterCriteria=filterCriteria+(filterCriteria.equalsIgnoreCase("")?"":operator);
					filterCriteria=filterCriteria+tableName+"."+columnName+" "+childOperator+" "+"N'%"+queryGenerator.escapeCharacters(childDN)+"'";
				}
			}
		}

		return filterCriteria;

		}

	/**
	 * Ember form of getFilterDetails. It returns a one-element array holding the UI state for a
	 * new filter row, or an empty array when the report has no filters or anything fails. The
	 * state lists every filter in PRIORITY order with its values, preselects the first filter's
	 * values and offers equals and not equals. For a popup first filter it also adds popup
	 * settings.
	 */
	public static JSONArray getFilterDetailsEmber(DataObject dataObject, String orgIdStr, Object accountId) {
	    JSONArray retVal = new JSONArray();
		JSONArray filterList = new JSONArray();
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Map<Integer,Row> sortedFilterMap = new TreeMap<Integer, Row>();
        try
        {
            if(dataObject.size("ReportFilterMap")>0)
            {
                Iterator<Row> iterator = dataObject.getRows("ReportFilterMap");
                while(iterator.hasNext())
                {
                    Row reportFilterRow = iterator.next();
                    Criteria criteria=new Criteria(Column.getColumn("Filters", "FILTER_ID"),reportFilterRow.get("FILTER_ID"),QueryConstants.EQUAL);
                    Row filterRow = dataObject.getRow("Filters", criteria); //to get the details of the filters of the report

                    // Same priority ordering as getFilterDetails; a repeated priority keeps the
                    // later row.
                    sortedFilterMap.put(((Integer)reportFilterRow.get("PRIORITY")), filterRow);
                }

                Set keys=sortedFilterMap.keySet();
                JSONArray filterNames = new JSONArray();
                Iterator itr=keys.iterator();
                while(itr.hasNext())
                {
                    JSONObject filterMap = new JSONObject();

                    int id=(Integer)itr.next();
                    Row filterRow=sortedFilterMap.get(id);

                    String filterName=(String)filterRow.get("FILTER_NAME");     //get the filter name
                    String filterDisplayName=(String)filterRow.get("DISPLAY_NAME");
                    String tableName=(String)filterRow.get("TABLE_NAME");
                    String idColumnName=(String)filterRow.get("ID_COLUMN_NAME");
                    String valueColumnName=(String)filterRow.get("VALUE_COLUMN_NAME");
                    // Unlike getFilterDetails, values are fetched for popup filters too.
                    JSONArray filterValues = getFilterValuesEmber(orgIdStr, accountId, tableName, idColumnName, valueColumnName);
                    filterNames.put(filterName);
                    filterMap.put("filterName", filterName);
                    // objectType is the filter name in lower case with spaces as underscores; for
                    // example, "Error Description" gives "error_description".
                    filterMap.put("objectType", filterName.replaceAll(" ", "_").toLowerCase());
                    // DISPLAY_NAME is looked up as a resource key. A key missing from the bundle
                    // throws, and the catch then returns an empty array.
                    filterMap.put("name", rb.getString(filterDisplayName));
                    filterMap.put("value", filterName);
                    filterMap.put("filterDisplayName", filterDisplayName);
                    filterMap.put("filterValues", filterValues);
                    filterMap.put("filterType", filterRow.get("VALUE_COMPONENT_TYPE"));
                    filterMap.put("popupId", filterRow.get("POPUP_ID"));

                    filterList.put(filterMap);                
                }
                JSONObject obj = new JSONObject();
                // The first filter in priority order becomes the default selection.
                JSONObject defaultFilter = filterList.getJSONObject(0);
                obj.put("labelName", "filter_0");
                obj.put("filterValueName", "filterValue_0");
                obj.put("filtersList", filterList);
                obj.put("selectedFilterOptions", defaultFilter.getJSONArray("filterValues"));
                obj.put("selectedIds", new JSONArray());
                obj.put("selectedNames", new JSONArray());
                obj.put("equalCls", "active");
                JSONArray operataorList = new JSONArray();
                JSONObject operator = new JSONObject();
                operator.put("id","0");
                operator.put("name", rb.getString("erp.report.condition.common.text_equals"));
                operator.put("value", "equals");                
                operataorList.put(operator);
                operator = new JSONObject();
                operator.put("id","1");
                operator.put("name", rb.getString("erp.report.condition.common.text_not_equals"));
                operator.put("value", "not equals");                
                operataorList.put(operator);
                obj.put("operatorList", operataorList);
                obj.put("selectedOperator", "equals");
                obj.put("rerender", false);
                String filterType = defaultFilter.optString("filterType",null);
                obj.put("filterType", filterType);
                // If the first filter has no filterType, this call throws and the method returns
                // an empty array.
                if(filterType.equalsIgnoreCase("POPUP"))
                {
                	obj.put("prevPopupRemovedFromDOM",true);
                	// OU popups use getOUs with child inheritance off. Other popups use
                	// getPopupData and need a numeric popupId, otherwise getLong throws.
                	if(defaultFilter.optString("filterName",null).equalsIgnoreCase("OrganizationalUnits"))
                	{
                		obj.put("methodName","getOUs");
                        obj.put("isInheritChild",false);
                	}
                	else{
                    	obj.put("methodName","getPopupData");
                        obj.put("popupId",String.valueOf(defaultFilter.getLong("popupId")));
                	}
                    // The _0 and popup_0 suffixes tie these ids to the first filter row, for
                    // example "error_description_0" and "error_descriptionpopup_0".
                    obj.put("objectType",defaultFilter.optString("objectType",null)+"_0");
                    obj.put("objectId",defaultFilter.optString("objectType",null)+"popup_0");
                }
                retVal.put(obj);              
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
            return retVal;
    }

        /**
         * Ember form of getFilterValues that returns a JSONArray. The fixed lists match
         * getFilterValues. For queried tables, an All entry with id and value "0" comes first,
         * except for RecipientType and HttpStatusCodesFilter. Each row's name is the bundle
         * translation of the value column, so that column must hold resource keys. Errors are
         * printed and the entries built so far are returned.
         */
        public static JSONArray getFilterValuesEmber(String orgIdStr, Object accountId, String tableName, String idColumnName, String valueColumnName)
        {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            JSONArray filterValueList = new JSONArray();
            SelectQuery sq  = new SelectQueryImpl(Table.getTable(tableName));  
            sq.addSelectColumn(Column.getColumn(null,"*"));
            
            try {
            if(tableName.equals("LicenseStatus"))
            {
                   String[] name={"--"+rb.getString("erp.report.common.text_all")+"--",rb.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"),rb.getString("erp.admin.licenseMgmt.status_msg_unmanaged_mailbox")};
                   String[] val={"0","true","false"};
                   for(int i=0;i<3;i++)
                   {
                       JSONObject filterValueMap = new JSONObject();
                       filterValueMap.put("id",val[i]);
                       filterValueMap.put("value",val[i]);
                       filterValueMap.put("name",name[i]);
                       filterValueList.put(filterValueMap);
                   }
            }
            else if(tableName.equals("DistributionGroupType"))
            {
                   String[] name={"--"+rb.getString("erp.report.common.text_all")+"--",rb.getString("erp.report.distributionLists.distList.type_distribution"),rb.getString("erp.report.distributionLists.distList.type_security")};
                   String[] val={"0","erp.report.distributionLists.distList.type_distribution","erp.report.distributionLists.distList.type_security"};
                   for(int i=0;i<3;i++)
                   {
                       Map<String,Object> filterValueMap = new HashMap<String,Object>();
                       filterValueMap.put("id",val[i]);
                       filterValueMap.put("value",val[i]);
                       filterValueMap.put("name",name[i]);
                       filterValueList.put(filterValueMap);
                   }
            }
            else if(tableName.equals("DistributionGroupScope"))
            {
                   String[] name={"--"+rb.getString("erp.report.common.text_all")+"--",rb.getString("erp.report.distributionLists.distList.scope_global"),rb.getString("erp.report.distributionLists.distList.scope_domain_local"),rb.getString("erp.report.distributionLists.distList.scope_universal")};
                   String[] val={"0","erp.report.distributionLists.distList.scope_global","erp.report.distributionLists.distList.scope_domain_local","erp.report.distributionLists.distList.scope_universal"};
                   for(int i=0;i<4;i++)
                   {
                       Map<String,Object> filterValueMap = new HashMap<String,Object>();
                       filterValueMap.put("id",val[i]);
                       filterValueMap.put("value",val[i]);
                       filterValueMap.put("name",name[i]);
                       filterValueList.put(filterValueMap);
                   }
            }
            else if(tableName.equals("DistributionMemberType"))
            {
                   String[] name={"--"+rb.getString("erp.report.common.text_all")+"--",rb.getString("erp.report.distributionLists.distListMember.type_mailbox"),rb.getString("erp.report.distributionLists.distListMember.type_mail_enabled_user"),rb.getString("erp.report.distributionLists.distListMember.type_user"),
                               rb.getString("erp.report.distributionLists.distListMember.type_group"),rb.getString("erp.report.distributionLists.distListMember.type_contact"),rb.getString("erp.report.distributionLists.distListMember.type_public_folder"),rb.getString("erp.report.distributionLists.distListMember.type_dynamic_distribution_group")};
                   String[] val={"0","erp.report.distributionLists.distListMember.type_mailbox","erp.report.distributionLists.distListMember.type_mail_enabled_user","erp.report.distributionLists.distListMember.type_user","erp.report.distributionLists.distListMember.type_group","erp.report.distributionLists.distListMember.type_contact","erp.report.distributionLists.distListMember.type_public_folder"
                               ,"erp.report.distributionLists.distListMember.type_dynamic_distribution_group"};
                   for(int i=0;i<8;i++)
                   {
                       Map<String,Object> filterValueMap = new HashMap<String,Object>();
                       filterValueMap.put("id",val[i]);
                       filterValueMap.put("value",val[i]);
                       filterValueMap.put("name",name[i]);
                       filterValueList.put(filterValueMap);
                   }
            }
            //Filter values depends on organization level
            else
            {
                Criteria criteria = null, sqCriteria;
                // Same limiting rules as getFilterValues: unlisted tables are limited to the
                // organization and to rows not marked deleted.
                if (!tableNameList.contains(tableName.toLowerCase())){
                criteria=new Criteria(Column.getColumn(tableName, "ORG_ID"), orgIdStr, QueryConstants.EQUAL);
                criteria=criteria.and(new Criteria(Column.getColumn(tableName,"DELETED"),false,QueryConstants.EQUAL));  //Removes the deleted entries

                    if(tableName.equals("Domains"))
                    {
                     criteria=criteria.and(new Criteria(Column.getColumn("Domains","ADMIN_STATUS"),true,QueryConstants.EQUAL));
                    }
                    else if(tableName.equals("Servers"))
                    {
                      criteria=criteria.and(new Criteria(Column.getColumn(tableName,"ADMIN_ENABLED"),true,QueryConstants.EQUAL));
                    }
                    else if(tableName.equals("PrivateStores"))
                    {
                        // As in getFilterValues, the organization conditions sit in the join and
                        // the WHERE keeps enabled servers only.
                        sqCriteria=criteria.and(new Criteria(Column.getColumn("PrivateStores","SERVER_ID"),Column.getColumn("Servers","SERVER_ID"),QueryConstants.EQUAL));
                        Join join1=new Join("PrivateStores","Servers",sqCriteria,Join.INNER_JOIN);      //To exclude those private stores that belong to a disabled server
                        sq.addJoin(join1);
                        criteria=new Criteria(Column.getColumn("Servers","ADMIN_ENABLED"),true,QueryConstants.EQUAL);
                    }
                   else if(tableName.equals("Ndrcodes"))
                   {
                     criteria=null;
                   }
                }
                else if(tableName.equals("O365Domains") && accountId != null ){
                    criteria=new Criteria(Column.getColumn(tableName, "APP_CONFIG_ID"), accountId, QueryConstants.EQUAL);
                }
                //Constructing the SQ query
                sq.setCriteria(criteria);
                DataObject dao = CommonUtil.getPersistence().get(sq);
                Iterator<Row> it = dao.getRows(tableName);
                JSONObject filterValueMap = new JSONObject();
                // These two tables get no All entry, so their lists hold only real rows.
                if(!tableName.equalsIgnoreCase("RecipientType") && !tableName.equalsIgnoreCase("HttpStatusCodesFilter")){
                    filterValueMap.put("id","0");
                    filterValueMap.put("value","0");
				    filterValueMap.put( "name","--"+rb.getString("erp.report.common.text_all")+"--" );
                    filterValueList.put(filterValueMap);
                }
                while(it.hasNext())
                {
                    filterValueMap = new JSONObject();
                    Row rw = it.next();
					filterValueMap.put("id",rw.get(idColumnName));

                    if(rw.get(idColumnName)!=null){
                        filterValueMap.put("value", rw.get(idColumnName));
                    }
                   if(rw.get(valueColumnName)!=null){
						filterValueMap.put( "name", rb.getString((String)rw.get(valueColumnName)));
				   }

                    filterValueList.put(filterValueMap);  //adds the complete map containing the IDs and the corresponding values
                }

            }

            }
                catch(Exception e){
                    e.printStackTrace();
                }

           return filterValueList;
        }

	/**
	 * Builds one Criteria from a logical pattern such as "1 and (2 or 3)", where each number is a
	 * 1-based position in filters. Lower-case and/or become & and |, and blanks are removed. A
	 * two-stack evaluation then turns each number into getFilterCriteria of that single filter and
	 * combines operands with andCriteria or orCriteria. & and | have equal precedence and are
	 * applied left to right. A pattern with no number makes the final pop throw.
	 */
	public static Criteria formCriteria(JSONArray filters,DataObject columns,String pattern) throws Exception
	    {
	        //Initialize the operator and value stacks
	        Stack<Character> operator = new Stack();
	        Stack<Criteria> values = new Stack();
	
	        //Replace the 'AND' & 'OR' substrings to '&' or '|' to enable comparision on substrings.
	        pattern=pattern.replaceAll("and", "&");
	        // replaceAll works on raw text, so only lower-case keywords are converted. Any other
	        // letters are ignored by the loop below.
	        pattern=pattern.replaceAll("or", "|");
	        pattern=pattern.replaceAll("\\s", "");
	
	        int length = pattern.length();
	        // Maps the start index of each run of digits to its end index, so a number like 12 is
	        // read whole.
	        HashMap <Integer,Integer>pos=new HashMap();
	        String regex="[0-9]+";
	        Pattern pat=Pattern.compile(regex);
	        Matcher m=pat.matcher(pattern);
	        while(m.find()) 
	        {
	            pos.put(m.start(), m.end());
	        }
	        for (int i = 0; i < length; i++)
	        {
	            char c = pattern.charAt(i);
	            //Push opening brackets
	            if (c == '(') {
	                operator.push(c);
	            }
	            //Since column id's starts from 1. index should start from 0;
	            else if(Character.isDigit(c))
	            {
	                if(pos.containsKey(i))
	                {
	                  String str=pattern.substring(i, pos.get(i));
	                  int index=Integer.parseInt(str)-1;
	                  
	                  // A position past the end of filters pushes null. andCriteria and orCriteria
	                  // skip nulls, so that operand drops out.
	                  if(index<filters.length())
	                  {
	                	  values.push(FilterUtil.getFilterCriteria(new JSONArray().put(filters.getJSONObject(index)),columns));
	                  }
	                  else
	                  {
	                	  values.push(null);
	                  }
	                  
	                  // Moves i to the last digit of the number, so the loop's i++ lands on the
	                  // character after it.
	                  i=pos.get(i)-1;
	                }    
	            }
	            //Closing bracket: evaluate back to the matching opening bracket.
	            else if (c == ')') {
	                // Pops and applies operators until the matching '(' is found. An unmatched ')'
	                // makes peek throw on an empty stack.
	                while (operator.peek() != '(') {
	                    // The first pop is the right operand and is passed first, so a & b is
	                    // built as b.and(a).
	                    values.push(applyOperation(operator.pop(), values.empty() ? null : values.pop(),
	                            values.empty() ? null : values.pop()));
	                }
	                operator.pop();
	            }
	            //Push operator on the strings with preference.
	            else if (c == '&' || c == '|') {
	                // hasPrecedence is true for any operator on the stack, so the pending one is
	                // applied first. Example "1&2|3": at | the & is applied to 1 and 2, then |
	                // joins that result with 3.
	                while(!operator.empty() && hasPrecedence(c, operator.peek()))
	                {
	                values.push(applyOperation(operator.pop(), values.empty() ? null : values.pop(),
	                        values.empty() ? null : values.pop()));
	                }
	                operator.push(c);
	            }
	        }
	
	        // Apply the remaining operators on the remaining expression.
	        while (!operator.empty()) {
	            values.push(applyOperation(operator.pop(), values.empty() ? null : values.pop(), values.empty() ? null : values.pop()));
	        }
	        return values.pop();
	    }
	
	
	/**
	 * Returns false only when op2 is a bracket. Every & or | already on the stack is therefore
	 * treated as binding at least as tightly as op1; op1 itself is not examined.
	 */
	private static boolean hasPrecedence(char op1, char op2)
	    {
	        //No I18N
	        if (op2 == '(' || op2 == ')') {
	            return false;
	        } else {
	            return true;
	        }
	
	    }
	
	
	    /**
	     * Maps & to andCriteria and | to orCriteria, keeping the operand order given. Any other
	     * character throws UnsupportedOperationException.
	     */
	    private static Criteria applyOperation(char c, Criteria c1, Criteria c2) {
	
	        if (c == '&') {
	            return ( andCriteria(c1, c2));
	        } else if (c == '|') {
	            return (orCriteria(c1, c2));
	        } else {
	            throw new UnsupportedOperationException("Invalid Criteria"); //NOI18N
	        }
	    }


	/**
	 * Turns a list of filters, given as JSONObjects or JSON text, into one Criteria on
	 * Mailbox.MAILBOX_ID. Column types 5, 6 and 10 with criteria 8 or 9 are resolved from selected
	 * objects. Other filters are resolved by looking up each expanded value through getCriteria.
	 * The results are chained in order: the first filter, and any with FILTER_CONDITION 0, by AND;
	 * any with FILTER_CONDITION 1 by OR. Returns null for an empty array.
	 */
	public static Criteria getFilterCriteria(JSONArray filterArray, DataObject columns) throws Exception {

		Criteria filterCrit=null;

		for(int i=0;i<filterArray.length();i++)
		{
			Criteria reverseFilter=null;

			JSONObject filter;
			if(filterArray.get(i)instanceof JSONObject)
			{
				filter = filterArray.getJSONObject(i);
			}
			else
			{
				filter = new JSONObject(filterArray.getString(i));
			}
			
			// Filters that carry COLUMN_ID and QUERY_CONSTANT instead have these copied into the
			// FILTER_ names, so the rest reads one shape. When the element was a JSONObject, the
			// put changes the caller's object.
			if(!filter.has("FILTER_COLUMN_ID"))
			{
				filter.put("FILTER_COLUMN_ID", filter.getLong("COLUMN_ID"));
			}
			
			if(!filter.has("FILTER_CRITERIA"))
			{
				filter.put("FILTER_CRITERIA", filter.getLong("QUERY_CONSTANT"));
			}

			String colName = (filter.get("COLUMN_NAME")).toString();

			// Selected-object filters are column type 5, 6 or 10 with criteria 8 or 9. A missing
			// COLUMN_TYPE makes optString return null and this test throw. A filter that matches
			// none of the four cases below leaves reverseFilter null and adds no condition.
			if((filter.optString("COLUMN_TYPE",null)).equalsIgnoreCase("5") && (filter.getInt("FILTER_CRITERIA")==8) || (filter.optString("COLUMN_TYPE",null)).equalsIgnoreCase("6") && (filter.getInt("FILTER_CRITERIA")==8) || (filter.optString("COLUMN_TYPE",null)).equalsIgnoreCase("10") && (filter.getInt("FILTER_CRITERIA")==8) || (filter.optString("COLUMN_TYPE",null)).equalsIgnoreCase("5") && (filter.getInt("FILTER_CRITERIA")==9) || (filter.optString("COLUMN_TYPE",null)).equalsIgnoreCase("6") && (filter.getInt("FILTER_CRITERIA")==9) || (filter.optString("COLUMN_TYPE",null)).equalsIgnoreCase("10") && (filter.getInt("FILTER_CRITERIA")==9))		{
				// OU selections find mailboxes by distinguished name. Private stores, departments
				// and recipient types go through getMailboxIds, given the Mailbox column to join
				// on.
				if(filter.has("SELECTED_OBJECTS") && (filter.optString("COLUMN_TYPE",null).equalsIgnoreCase("5"))&& (filter.optString("TABLE_NAME",null).equalsIgnoreCase("OrganizationalUnits")))
				{
					reverseFilter= getMemberOfCriteria(filter.getJSONArray("SELECTED_OBJECTS"),filter.getInt("FILTER_CRITERIA"));
				}
				if(filter.has("SELECTED_OBJECTS") && (filter.optString("COLUMN_TYPE",null).equalsIgnoreCase("5"))&& (filter.optString("TABLE_NAME",null).equalsIgnoreCase("PrivateStores")))
				{
					filter.put("PARENT_COLUMN_NAME", "PRIVATE_STORE_ID");
					reverseFilter=getMailboxIds(filter);
				}
				
				if(filter.has("SELECTED_OBJECTS") && (filter.optString("COLUMN_TYPE",null).equalsIgnoreCase("5"))&& (filter.optString("TABLE_NAME",null).equalsIgnoreCase("Departments")))
				{
					filter.put("PARENT_COLUMN_NAME", "DEPARTMENT_ID");
					reverseFilter=getMailboxIds(filter);
				}
				if((filter.getString("COLUMN_TYPE")).equalsIgnoreCase("10") && (filter.optString("TABLE_NAME",null).equalsIgnoreCase("RecipientType")))
				{
					filter.put("PARENT_COLUMN_NAME", "RECIPIENT_TYPE_DETAILS");
					reverseFilter=getMailboxIds(filter);
				}
			}

			else {
				// filterTable and filterCol are empty and dataType is 1, so getReverseCustomData
				// applies only its "-" rule and its fallback here.
				String filterTable = "";
				String filterCol = "";
				Long dataType = (long) 1;
				Object filterValue;
				if(filter.has("FILTER_VALUE"))
				{
					filterValue = filter.get("FILTER_VALUE");
				}
				else
				{
					filterValue = "";
				}
				int originalCriteriaType = (filter.getInt("FILTER_CRITERIA"));
				// Criteria 16 and 17 are rewritten as 0 and 1 against the value "-", which
				// getReverseCustomData expands to "", null and "-". Example: criteria 16 ORs three
				// equality lookups for those values; 17 does the same and then negates the result.
				if (originalCriteriaType == 16) {
					originalCriteriaType = 0; //handle "isBlank" criteria
					if (dataType == 1) {
						filterValue = "-";
					} else {
						filterValue = null;
					}
				}
				else if (originalCriteriaType == 17) {
					originalCriteriaType = 1; //handle "isNotBlank" criteria
					if (dataType == 1) {
						filterValue = "-";
					} else {
						filterValue = null;
					}
				}
				int modifiedCriteriaType = originalCriteriaType;
				//Negative criteria are evaluated as their positive form and negated afterwards
				switch (originalCriteriaType) {
					case 1:
						modifiedCriteriaType = 0;
						break;
					case 3:
						modifiedCriteriaType = 2;
						break;
					case 9:
						modifiedCriteriaType = 8;
						break;
					case 13:
						modifiedCriteriaType = 12;
						break;
					default:
						break;
				}
				Criteria modifiedValuesCriteria = null;
				// Expands the single input into the values to look up; see getReverseCustomData.
				Object[] filVal = getReverseCustomData(filterTable, filterCol, dataType, filterValue);
				for(int j=0; j<filVal.length; j++) {
					int tempCriteria = modifiedCriteriaType;
					// An empty value under criteria 2 or 12 is looked up with criteria 0 instead.
					// A null value turns into "null" in this test and keeps its criteria.
					if((modifiedCriteriaType == 2 || modifiedCriteriaType == 12) && "".equalsIgnoreCase((filVal[j]+""))){
						tempCriteria = 0;
					}
					switch (tempCriteria) {
						case 2:
							// Criteria 2 wraps the value in *; for example, "abc" becomes "*abc*"
							// and a null value becomes "**".
							filVal[j] = "*" + MoreObjects.firstNonNull(filVal[j],"") + "*"; //No I18N
							break;
						case 8:
							// Criteria 8 splits a comma list into an array, so "a,b" gives
							// {"a","b"}. Column type 10 keeps the raw value instead.
							if (!(filter.optString("COLUMN_TYPE",null)).equalsIgnoreCase("10")){
								filVal[j]= MoreObjects.firstNonNull(filVal[j], "");
								filVal[j]=(filVal[j].toString()).split(",");
							}
							break;
						default:
							break;
					}
					// Each expanded value is resolved to its own IN list of mailbox IDs, and the
					// lists are ORed together.
					modifiedValuesCriteria = orCriteria(modifiedValuesCriteria, getCriteria(filVal[j], colName, tempCriteria, originalCriteriaType,filter));
				}
				//Parsed All the values now apply reverse filter.

				if (modifiedValuesCriteria != null) {
					switch (originalCriteriaType) {
						case 1:
						case 3:
						case 9:
						case 13:
							reverseFilter = modifiedValuesCriteria.negate();
							break;
						default:
							reverseFilter = modifiedValuesCriteria;
							break;
					}
				}
			}
			// && binds before ||, so the first filter is always ANDed onto null, which just takes
			// it. Later filters use FILTER_CONDITION 0 for AND and 1 for OR; any other value, or a
			// missing one, drops the filter.
			if((filter.has("FILTER_CONDITION")) && (filter.getInt("FILTER_CONDITION"))==0 || filterCrit==null)
			{
					filterCrit=andCriteria(filterCrit, reverseFilter);
			} 
			else if((filter.has("FILTER_CONDITION")) && (filter.getInt("FILTER_CONDITION"))==1)
			{
					filterCrit=orCriteria(filterCrit, reverseFilter);
			}


		}

		return filterCrit;
	}	

	/**
	 * Works like getFilterCriteria but returns the matching mailbox IDs as a list, merged through
	 * getProcessedMbxIds, instead of a Criteria. Negative criteria are not rewritten in positive
	 * form and negated here; each value is looked up with its criteria as given. Each filter's
	 * condition must be a single IN list of Long values for getProcessedMbxIds to read.
	 */
	public static ArrayList<Long> getFilterMbxIds(JSONArray filterArray, DataObject columns) throws Exception {

		Criteria filterCrit=null;
		ArrayList<Long> processedMbxList = new ArrayList<Long>();

		for(int i=0;i<filterArray.length();i++)
		{
			Criteria reverseFilter=null;

			JSONObject filter;
			if(filterArray.get(i)instanceof JSONObject)
			{
				filter = filterArray.getJSONObject(i);
			}
			else
			{
				filter = new JSONObject(filterArray.getString(i));
			}

			if(!filter.has("FILTER_COLUMN_ID"))
			{
				filter.put("FILTER_COLUMN_ID", filter.getLong("COLUMN_ID"));
			}

			if(!filter.has("FILTER_CRITERIA"))
			{
				filter.put("FILTER_CRITERIA", filter.getLong("QUERY_CONSTANT"));
			}

			String colName = (filter.get("COLUMN_NAME")).toString();

			if((filter.optString("COLUMN_TYPE",null)).equalsIgnoreCase("5") && (filter.getInt("FILTER_CRITERIA")==8) || (filter.optString("COLUMN_TYPE",null)).equalsIgnoreCase("6") && (filter.getInt("FILTER_CRITERIA")==8) || (filter.optString("COLUMN_TYPE",null)).equalsIgnoreCase("10") && (filter.getInt("FILTER_CRITERIA")==8) || (filter.optString("COLUMN_TYPE",null)).equalsIgnoreCase("5") && (filter.getInt("FILTER_CRITERIA")==9) || (filter.optString("COLUMN_TYPE",null)).equalsIgnoreCase("6") && (filter.getInt("FILTER_CRITERIA")==9) || (filter.optString("COLUMN_TYPE",null)).equalsIgnoreCase("10") && (filter.getInt("FILTER_CRITERIA")==9))		{
				if(filter.has("SELECTED_OBJECTS") && (filter.optString("COLUMN_TYPE",null).equalsIgnoreCase("5"))&& (filter.optString("TABLE_NAME",null).equalsIgnoreCase("OrganizationalUnits")))
				{
					reverseFilter= getMemberOfCriteria(filter.getJSONArray("SELECTED_OBJECTS"),filter.getInt("FILTER_CRITERIA"));
				}
				if(filter.has("SELECTED_OBJECTS") && (filter.optString("COLUMN_TYPE",null).equalsIgnoreCase("5"))&& (filter.optString("TABLE_NAME",null).equalsIgnoreCase("PrivateStores")))
				{
					filter.put("PARENT_COLUMN_NAME", "PRIVATE_STORE_ID");
					reverseFilter=getMailboxIds(filter);
				}

				if(filter.has("SELECTED_OBJECTS") && (filter.optString("COLUMN_TYPE",null).equalsIgnoreCase("5"))&& (filter.optString("TABLE_NAME",null).equalsIgnoreCase("Departments")))
				{
					filter.put("PARENT_COLUMN_NAME", "DEPARTMENT_ID");
					reverseFilter=getMailboxIds(filter);
				}
				if((filter.optString("COLUMN_TYPE",null)).equalsIgnoreCase("10") && (filter.optString("TABLE_NAME",null).equalsIgnoreCase("RecipientType")))
				{
					filter.put("PARENT_COLUMN_NAME", "RECIPIENT_TYPE_DETAILS");
					reverseFilter=getMailboxIds(filter);
				}
			}

			else {
				String filterTable = "";
				String filterCol = "";
				Long dataType = (long) 1;
				Object filterValue;
				if(filter.has("FILTER_VALUE"))
				{
					filterValue = filter.get("FILTER_VALUE");
				}
				else
				{
					filterValue = "";
				}
				int originalCriteriaType = (filter.getInt("FILTER_CRITERIA"));
				if (originalCriteriaType == 16) {
					originalCriteriaType = 0; //handle "isBlank" criteria
					if (dataType == 1) {
						filterValue = "-";
					} else {
						filterValue = null;
					}
				}
				else if (originalCriteriaType == 17) {
					originalCriteriaType = 1; //handle "isNotBlank" criteria
					if (dataType == 1) {
						filterValue = "-";
					} else {
						filterValue = null;
					}
				}
				int modifiedCriteriaType = originalCriteriaType;
				Criteria modifiedValuesCriteria = null;
				Object[] filVal = getReverseCustomData(filterTable, filterCol, dataType, filterValue);
				for(int j=0; j<filVal.length; j++) {
					int tempCriteria = modifiedCriteriaType;
					if((modifiedCriteriaType == 2 || modifiedCriteriaType == 12) && "".equalsIgnoreCase((filVal[j]+""))){
						tempCriteria = 0;
					}
					switch (tempCriteria) {
						case 2:
							filVal[j] = "*" + MoreObjects.firstNonNull(filVal[j],"") + "*"; //No I18N
							break;
						case 8:
							if (!(filter.optString("COLUMN_TYPE",null)).equalsIgnoreCase("10")){
								filVal[j]= MoreObjects.firstNonNull(filVal[j], "");
								filVal[j]=(filVal[j].toString()).split(",");
							}
							break;
						default:
							break;
					}
					modifiedValuesCriteria = orCriteria(modifiedValuesCriteria, getCriteria(filVal[j], colName, tempCriteria, originalCriteriaType,filter));
				}
				// There is no negation step here, so the ORed lookups are used directly.
				reverseFilter = modifiedValuesCriteria;
			}
			// Same precedence as in getFilterCriteria: the first filter seeds the list, then
			// condition 0 intersects and condition 1 unions.
			if((filter.has("FILTER_CONDITION")) && (filter.getInt("FILTER_CONDITION"))==0 || filterCrit==null)
			{
				processedMbxList = getProcessedMbxIds(processedMbxList,reverseFilter,"AND"); //NO I18N
				filterCrit=andCriteria(filterCrit, reverseFilter);
			}
			else if((filter.has("FILTER_CONDITION")) && (filter.getInt("FILTER_CONDITION"))==1)
			{
				processedMbxList = getProcessedMbxIds(processedMbxList,reverseFilter,"OR"); //NO I18N
				filterCrit=orCriteria(filterCrit, reverseFilter);
			}
		}
		return processedMbxList;
	}	

	/**
	 * Merges the Long[] value of mbxCriteria into existingList. An empty existingList means
	 * nothing has been collected yet, so the new IDs are returned as they are for either
	 * operation. "and" keeps the new IDs also present in existingList, in their new order. "or"
	 * appends the missing new IDs to existingList itself, which is changed and returned. Any other
	 * operation gives an empty list. Example: existing [1,2,3] and new [2,4] give [2] for and and
	 * [1,2,3,4] for or.
	 */
	public static ArrayList<Long> getProcessedMbxIds(ArrayList<Long> existingList, Criteria mbxCriteria, String operation)
	{
		ArrayList<Long> requiredList = new ArrayList<Long>();
		// The cast requires the criteria value to be a Long array, as in the IN lists built by
		// getCriteria, getMailboxIds and getMemberOfCriteria.
		Long[] values = (Long[]) mbxCriteria.getValue();
		ArrayList <Long> criteriaValues = new ArrayList<Long>(Arrays.asList(values));
		if(existingList.size() == 0)
		{
			return criteriaValues;
		}
		if(operation.equalsIgnoreCase("and")) //NO I18N
		{
			// When every new ID is already present, the intersection is the new list itself, so
			// the per-element scan is skipped.
			if(existingList.containsAll(criteriaValues))
			{
				requiredList.addAll(criteriaValues);
			}
			else 
			{
				for (int i = 0; i < criteriaValues.size(); i++) 
				{
					if(existingList.contains(criteriaValues.get(i)))
						requiredList.add(criteriaValues.get(i));
				}
			}

		}
		else if(operation.equalsIgnoreCase("or")) //NO I18N
		{
			requiredList = existingList;
			for (int i = 0; i < criteriaValues.size(); i++) 
			{
				if(!requiredList.contains(criteriaValues.get(i)))
					requiredList.add(criteriaValues.get(i));
			}
		}

		return requiredList;
	}

	/**
	 * Same as the five-argument form with originalCriteriaType 0.
	 */
	public static Criteria getCriteria(Object value, String colName, int tempCriteria, JSONObject filter) throws Exception {
		return getCriteria(value, colName, tempCriteria, 0, filter);
	}

	/**
	 * Resolves one filter value to the Criteria Mailbox.MAILBOX_ID IN (ids). The column name picks
	 * the lookup: IS_DISABLED uses getIDs and the last-activity time columns use
	 * getInactiveMailboxIds. The other columns use getIds with the Mailbox column to join on,
	 * MAILBOX_ID when no special case applies. No match gives an IN with an empty array.
	 */
	public static Criteria getCriteria(Object value, String colName, int tempCriteria, int originalCriteriaType, JSONObject filter) throws Exception {
		Criteria crit=null;
		ArrayList <Long>mbxIds = new ArrayList<Long>();
		String table_name=filter.optString("TABLE_NAME",null);
		if(colName.equalsIgnoreCase("IS_DISABLED")){
			mbxIds = getIDs(originalCriteriaType, value);
		}
		else if(colName.equalsIgnoreCase("SERVER_NAME")){
			mbxIds = getIds(value, colName, tempCriteria, filter, "SERVER_ID");
		}
		else if(colName.equalsIgnoreCase("DOMAIN_NAME")){
			mbxIds = getIds(value, colName, tempCriteria, filter, "DOMAIN_ID");
		}
		else if(colName.equalsIgnoreCase("PRIVATE_STORE_NAME") || colName.equalsIgnoreCase("PRIVATE_STORE_ID")){
			mbxIds = getIds(value, colName, tempCriteria, filter, "PRIVATE_STORE_ID");
		}
		else if(colName.equalsIgnoreCase("LAST_LOGON_TIME") || colName.equalsIgnoreCase("LAST_MAIL_SENT_ON") || colName.equalsIgnoreCase("LAST_MAIL_RECEIVED_ON")){
			// A three-element array of "", null and "-" with criteria 8 or 9 becomes a null value
			// with criteria 0 or 1.
			if(value instanceof String[] && Arrays.equals(((String[])value), new String[]{"",null,"-"}) && (tempCriteria == 8 || tempCriteria == 9)){
				value = null;
				tempCriteria=tempCriteria==8?0:1; 
			}
			mbxIds = getInactiveMailboxIds(value, colName, tempCriteria, table_name,"PRIVATE_STORE_ID");
			}
		else if(colName.equalsIgnoreCase("TYPE_ID") && filter.getString("TABLE_NAME").equalsIgnoreCase("RecipientType")){
			mbxIds = getIds(value, colName, tempCriteria, filter, "RECIPIENT_TYPE_DETAILS");
		}
		else if(colName.equalsIgnoreCase("DEPARTMENT_ID") && filter.getString("TABLE_NAME").equalsIgnoreCase("Departments")){
			mbxIds = getIds(value, colName, tempCriteria, filter, "DEPARTMENT_ID");
		}		
		else{
			mbxIds = getIds(value, colName, tempCriteria, filter, "MAILBOX_ID");
		}

		Long Ids[]=mbxIds.toArray(new Long[mbxIds.size()]);
		crit=new Criteria(Column.getColumn("Mailbox","MAILBOX_ID"),Ids,QueryConstants.IN);
		return crit;
	}

	/**
	 * Selects MAILBOX_ID from Mailbox, joined to the filter's table when that table is not
	 * Mailbox, where the table's colName column compares to value under criteria tempCriteria.
	 * Errors are printed and the IDs read so far are returned.
	 */
	private static ArrayList<Long> getIds(Object value, String colName, int tempCriteria, JSONObject filter, String reqColumnName) {
		ArrayList<Long> mbxIdList = new ArrayList<Long>();
		try{
			
			Table table = Table.getTable("Mailbox");
			String table_name=filter.optString("TABLE_NAME",null);
			
			// For COLUMN_TYPE "2", only true, false or null values are looked up; anything else
			// yields no IDs. A missing COLUMN_TYPE throws and returns an empty list.
			if((filter.optString("COLUMN_TYPE",null)).equalsIgnoreCase("2") && value!=null && !String.valueOf(value).equalsIgnoreCase("true") && !String.valueOf(value).equalsIgnoreCase("false")){
				return mbxIdList;
			}

			SelectQuery sq = new SelectQueryImpl(table);
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
				
			if(!table_name.equalsIgnoreCase("Mailbox"))
			{
				Criteria joinCriteria = null;
				// Most tables share the join column name with Mailbox. RecipientType joins
				// Mailbox's column to its own colName instead, for example
				// Mailbox.RECIPIENT_TYPE_DETAILS = RecipientType.TYPE_ID.
				if(!table_name.equalsIgnoreCase("RecipientType")){
				joinCriteria = new Criteria(Column.getColumn("Mailbox",reqColumnName),Column.getColumn(table_name,reqColumnName),QueryConstants.EQUAL);
				}
				else{
				joinCriteria = new Criteria(Column.getColumn("Mailbox",reqColumnName),Column.getColumn(table_name,colName),QueryConstants.EQUAL);
				}
				Join join1=null;
				// Criteria 9 uses a left join and also accepts a NULL column, so mailboxes with no
				// matching row are returned as well.
				if(tempCriteria==9){
					join1 = new Join("Mailbox",table_name,joinCriteria,Join.LEFT_JOIN);						
				}
				else{
					join1 = new Join("Mailbox",table_name,joinCriteria,Join.INNER_JOIN);
				}
				sq.addJoin(join1);
			}
      	  	 Criteria Cri=null;

			if(tempCriteria==9){
				Cri=new Criteria(Column.getColumn(table_name,colName), value, tempCriteria,false);
				Cri=Cri.or(new Criteria(Column.getColumn(table_name, colName), null, QueryConstants.EQUAL, false));
			}
			else{
				Cri=new Criteria(Column.getColumn(table_name,colName), value, tempCriteria,false);
			}

			// Custom Mailbox columns under criteria 0 or 1 also try the numeric form of a boolean,
			// so value "true" matches either "true" or "1".
			if(colName.toLowerCase().endsWith("custom") && table_name.equalsIgnoreCase("mailbox") && (tempCriteria == 0 || tempCriteria == 1)){
				value = String.valueOf(value).equalsIgnoreCase("true") ? "1" : value;
				value = String.valueOf(value).equalsIgnoreCase("false") ? "0" : value;
				Cri=Cri.or(new Criteria(Column.getColumn(table_name,colName), value, tempCriteria,false));
			}
			sq.setCriteria(Cri);

			DataObject Do=CommonUtil.getPersistence().get(sq);
			if(Do.size("Mailbox")>0){
				Iterator<Row> rowIterator = Do.getRows("Mailbox");
				while(rowIterator.hasNext())
				{
					Row row=rowIterator.next();
					Long reqId=(Long)row.get("MAILBOX_ID");
					mbxIdList.add(reqId);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return mbxIdList;
	}

	/**
	 * Finds mailboxes by a last-activity time column. value is a day count, turned into the moment
	 * that many days before now. With criteria 0 or 1, the whole calendar day of that moment is
	 * used instead. A null value goes to the query unchanged. Errors are printed and the IDs read
	 * so far are returned.
	 */
	private static ArrayList<Long> getInactiveMailboxIds(Object value, String colName, int tempCriteria, String table_name, String reqColumnName) {
		ArrayList<Long> mbxIdList = new ArrayList<Long>();
		try{
			Timestamp today=new Timestamp(System.currentTimeMillis());
			if(value!=null){
				// 24L makes the product long; in int arithmetic it would overflow above 24 days,
				// since 25 days is 2,160,000,000 ms. Example: "30" gives now minus 30 × 86,400,000
				// ms, which is 2,592,000,000 ms.
				value=new Timestamp(today.getTime()-(Integer.parseInt(String.valueOf(value))*24L*60*60*1000));
			}
			Table table = Table.getTable("Mailbox");

			SelectQuery sq = new SelectQueryImpl(table);
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));

			Criteria Cri=null;

			if((tempCriteria==0 || tempCriteria==1)&&(value!=null))
			{
				// startTime is that day at 00:00:00 and endTime at 23:59:59. Criteria 0 and 1 are
				// swapped for 14 and 15, which take this two-element range.
				Timestamp startTime=TimeUtil.setZero((Timestamp)((Timestamp)value).clone());
				Timestamp endTime=TimeUtil.setDate((Timestamp)((Timestamp)value).clone(),23, 59, 59, 0);
				tempCriteria=tempCriteria==0?14:15;
				Cri=new Criteria(Column.getColumn(table_name,colName),new Timestamp[]{startTime,endTime},tempCriteria,false);
			}
			else{
				Cri=new Criteria(Column.getColumn(table_name,colName), value, tempCriteria,false);
			}
			sq.setCriteria(Cri);

			DataObject Do=CommonUtil.getPersistence().get(sq);
			if(Do.size("Mailbox")>0){
				Iterator<Row> rowIterator = Do.getRows("Mailbox");
				while(rowIterator.hasNext())
				{
					Row row=rowIterator.next();
					Long reqId=(Long)row.get("MAILBOX_ID");
					mbxIdList.add(reqId);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return mbxIdList;
	}

	/**
	 * Finds mailboxes by joining Mailbox.PARENT_COLUMN_NAME to the filter table's COLUMN_NAME,
	 * keeping rows whose value satisfies FILTER_CRITERIA against the selected list. The list is
	 * the SERVER_VALUE of each SELECTED_OBJECTS entry when any are present, otherwise the
	 * FILTER_VALUE array. Always returns Mailbox.MAILBOX_ID IN (ids), with an empty array when
	 * nothing matches or an error occurs.
	 */
	private static Criteria getMailboxIds(JSONObject filter) {
		ArrayList<Long> mbxIdList = new ArrayList<Long>();
		try{
			String reqColumnName = filter.optString("PARENT_COLUMN_NAME",null);
			String table_name=filter.optString("TABLE_NAME",null);
			String colName = filter.optString("COLUMN_NAME",null);
			Table table = Table.getTable("Mailbox");
			
			JSONArray jsonArray=null;
			ArrayList arrayList=new ArrayList();
			if(filter.has("SELECTED_OBJECTS")&&filter.getJSONArray("SELECTED_OBJECTS").length()>0)
			{
				jsonArray=filter.getJSONArray("SELECTED_OBJECTS");
				for(int i=0;i<jsonArray.length();i++)
				{
					arrayList.add(jsonArray.getJSONObject(i).optString("SERVER_VALUE",null));
				}
			}
			else
			{
				// FILTER_VALUE must be a JSON array here. Anything else throws, and the method
				// returns an empty list.
				jsonArray=(JSONArray) filter.get("FILTER_VALUE");
				for(int i=0;i<jsonArray.length();i++)
				{
					arrayList.add(jsonArray.optString(i, null));
				}
			}
			
			// FILTER_CRITERIA is passed directly as the Criteria comparison type against the whole
			// list.
			int tempCriteria = filter.getInt("FILTER_CRITERIA");

			SelectQuery sq = new SelectQueryImpl(table);
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
			Criteria joinCriteria = new Criteria(Column.getColumn("Mailbox",reqColumnName),Column.getColumn(table_name,colName),QueryConstants.EQUAL);
			Criteria Cri=new Criteria(Column.getColumn(table_name,colName), arrayList.toArray(), tempCriteria);
			Join join1 = null;
			// For departments with criteria 9, a left join is used and mailboxes with no
			// department value are included too.
			if(table_name.equalsIgnoreCase("DEPARTMENTS")&&tempCriteria==9)
			{
				join1 = new Join("Mailbox",table_name,joinCriteria,Join.LEFT_JOIN);
				Cri = Cri.or(new Criteria(Column.getColumn("Mailbox",reqColumnName), null, QueryConstants.EQUAL));
			}
			else{
				join1 = new Join("Mailbox",table_name,joinCriteria,Join.INNER_JOIN);
			}

			sq.addJoin(join1);
			sq.setCriteria(Cri);

			DataObject Do=CommonUtil.getPersistence().get(sq);
			if(Do.size("Mailbox")>0){
				Iterator<Row> rowIterator = Do.getRows("Mailbox");
				while(rowIterator.hasNext())
				{
					Row row=rowIterator.next();
					Long reqId=(Long)row.get("MAILBOX_ID");
					mbxIdList.add(reqId);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		Long Ids[]=mbxIdList.toArray(new Long[mbxIdList.size()]);
		Criteria crit=new Criteria(Column.getColumn("Mailbox","MAILBOX_ID"),Ids,QueryConstants.IN);
		return crit;
	}

	/**
	 * Lists mailbox IDs by testing bit 2 of user_account_control through plain JDBC. The default
	 * query keeps rows where the bit is set. The "-" literal instead selects by whether the column
	 * is null: IS NOT NULL for criteria 1, IS NULL otherwise. Criteria 1 with "true", or criteria
	 * 0 with anything but "true", keeps rows where the bit is clear. So criteria 0 with "false"
	 * takes that path, and criteria 0 with "true" takes the default. Errors return the IDs read so
	 * far.
	 */
	public static ArrayList<Long> getIDs(int tempCriteria, Object value) throws Exception {

		ArrayList<Long> mbxIdList = new ArrayList<Long>();
		Connection conn=null;
		ResultSet rs=null;
		Statement stmt=null;
		try {
			conn=RelationalAPI.getInstance().getConnection();
			stmt=conn.createStatement();
            String query="select mailbox_id from mailbox where user_account_control & 2 = 2";
			if(value == "-"){
			if(tempCriteria == 1){
				query="select mailbox_id from mailbox where user_account_control is not null";
			}
			else{
				query="select mailbox_id from mailbox where user_account_control is  null";
			}
			EmpUtil.emplog(2,"excludeDisabledMailbox value2:"+query);
			}
			else if((tempCriteria == 1 && Boolean.parseBoolean(value.toString()))  || (tempCriteria == 0 && !Boolean.parseBoolean(value.toString()))){
                query="select mailbox_id from mailbox where user_account_control & 2 != 2";
			}
			EmpUtil.emplog(2,"excludeDisabledMailbox query1:"+query);
			rs=stmt.executeQuery(query);
			while(rs.next()){
			mbxIdList.add(rs.getLong(1));
			}
	    } 
                catch(Exception e){
                	e.printStackTrace();
                	return mbxIdList;
                	}    
                finally{
                   // The finally block releases the result set, statement and connection on every
                   // path, including the early return in the catch.
                   DBUtil.safeClose(rs, stmt, conn);  
                 }

	   return mbxIdList;
	}	
	
	/**
	 * Turns selected OUs into a Criteria on mailbox IDs. The SERVER_VALUE of each entry is an
	 * OU_ID, and the OUs matching queryConst are read. Every mailbox whose MAILBOX_DN ends with
	 * one of their distinguished names goes into Mailbox.MAILBOX_ID IN (ids). No matching OU gives
	 * an empty IN list. On an error, the criteria built so far is returned, which may be the DN
	 * condition or null.
	 */
	public static Criteria getMemberOfCriteria(JSONArray groupIds, int queryConst)
	{
		Criteria criteria = null;
		ArrayList <Long>mailboxIds = new ArrayList<Long>();
		try
		{
			ArrayList arrayList=new ArrayList();
			for(int i=0;i<groupIds.length();i++){
				arrayList.add(groupIds.getJSONObject(i).optString("SERVER_VALUE",null));
			}
		  SelectQuery query=new SelectQueryImpl(Table.getTable("OrganizationalUnits"));
		  query.addSelectColumn(Column.getColumn("OrganizationalUnits", "OU_ID"));
		  query.addSelectColumn(Column.getColumn("OrganizationalUnits", "DISTINGUISHED_NAME"));
		  query.setCriteria(new Criteria(Column.getColumn("OrganizationalUnits", "OU_ID"),arrayList.toArray(),queryConst,false));
		  DataObject Do=CommonUtil.getPersistence().get(query);
		  int i=0;
		  if(Do.size("OrganizationalUnits")>0)
		  {
			  Iterator<Row> rowIterator = Do.getRows("OrganizationalUnits");
			  while(rowIterator.hasNext())
		      {
			    Row row=rowIterator.next();
			    // The first DN starts the condition and each later one is ORed onto it.
			    if(i==0)
			    {
				  criteria = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"), row.get("DISTINGUISHED_NAME"), QueryConstants.ENDS_WITH, false);
			    }
			    else{
				  criteria = criteria.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"), row.get("DISTINGUISHED_NAME"), QueryConstants.ENDS_WITH, false));
			    }
			  i++;
			  }
		  } 

		  // Without any DN condition, the Mailbox lookup is skipped and the ID list stays empty.
		  DataObject dob=(criteria != null) ? CommonUtil.getPersistence().get("Mailbox", criteria) : null;
		  if(dob != null && dob.size("Mailbox")>0)
		  {
			  int j=0;
			  Iterator<Row> rowIterator = dob.getRows("Mailbox");
			  while(rowIterator.hasNext())
		      {
			    Row row=rowIterator.next();
			    mailboxIds.add((Long) row.get("MAILBOX_ID"));
			  }
		  }  
		  Long Ids[]=mailboxIds.toArray(new Long[mailboxIds.size()]);
		  criteria=new Criteria(Column.getColumn("Mailbox","MAILBOX_ID"),Ids,QueryConstants.IN);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return criteria;
	}

	/**
	 * ORs the non-null arguments; see combineCriteria.
	 */
	public static Criteria orCriteria(Criteria... lCriteria) {
		return combineCriteria(" OR ", lCriteria); // No I18N
	}

	/**
	 * Folds the non-null criteria left to right, so (a, null, b) gives a.and(b) for " AND " and
	 * a.or(b) for any other condition. Returns null when all are null or none are given. A single
	 * non-null criteria is returned as is.
	 */
	public static Criteria combineCriteria(String condition, Criteria... lCriteria) {
		Criteria resultCriteria = null;
		for (Criteria criteria: lCriteria) {
			if (criteria == null) {
				continue;
			}
			if (resultCriteria == null) {
				resultCriteria = criteria;
			} else {
				if (condition.equals(" AND ")) {// no I18N
					resultCriteria = resultCriteria.and(criteria);
				} else {
					resultCriteria = resultCriteria.or(criteria);
				}
			}
		}
		return resultCriteria;
	}

	/**
	 * ANDs the non-null arguments, or returns null when there are none.
	 */
	public static Criteria andCriteria(Criteria... lCriteria) {
		return combineCriteria(" AND ", lCriteria); // No I18N
	}
	
	/**
	 * Loads the current resource bundle and delegates, so display text is matched against that
	 * bundle.
	 */
	public static Object[] getReverseCustomData(String tableName, String columName, Long dataType, Object filVal1){
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		return getReverseCustomData(tableName, columName, dataType, filVal1, rb);
	}
	
	/**
	 * Maps a filter value typed as display text back to stored values, returned as an array so one
	 * input can stand for several values. For the named columns, a label counts as a match when
	 * the input is a case-insensitive substring of it; for LOGON_TYPE, an input found inside the
	 * owner label gives 0L. The first matching label wins, and an empty input is contained in
	 * every label. When nothing is added, the input itself is returned as text.
	 */
	public static Object[] getReverseCustomData(String tableName, String columName, Long dataType, Object filVal1, ResourceBundle rb){
		ArrayList values = new ArrayList();
		if(columName.equalsIgnoreCase("RECIPIENT_LIMIT")){
			if(rb.getString("o365.reports.delivery_settings.recipient_limit.unlimited").toLowerCase().contains(filVal1.toString().toLowerCase())) {
				values.add(-1l);	
			}				
		}else if(( columName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")|| columName.equalsIgnoreCase("LAST_LOGON_TIME") ) ){
			if (rb.getString("o365.reports.inactive.never_logged_on").toLowerCase().contains(filVal1.toString().toLowerCase())) {
				// The never-logged-on label maps to null. null still counts as an entry, so the
				// fallback below is skipped.
				values.add(null);
			}
		}else if(columName.equalsIgnoreCase("DOMAIN")){
				// DOMAIN compares with case, unlike the other labels, and maps the
				// organization-level label to null.
				if (rb.getString("o365.reports.traffic.organization_level").contains(String.valueOf(filVal1))){
					values.add(null);
				}
		}else if(columName.equalsIgnoreCase("LOGON_TYPE")){
			if(rb.getString("o365.report.logon_value.owner").toLowerCase().contains(String.valueOf(filVal1).toLowerCase())) {
				values.add(0L);
			}else if(rb.getString("o365.report.logon_value.admin").toLowerCase().contains(String.valueOf(filVal1).toLowerCase())) {
				values.add(1L);
			}else if(rb.getString("o365.report.logon_value.delegate").toLowerCase().contains(String.valueOf(filVal1).toLowerCase())){
				values.add(2L);
			}else if(rb.getString("o365.report.logon_value.datacenter_transport").toLowerCase().contains(String.valueOf(filVal1).toLowerCase())) {
				values.add(3L);
			} else if(rb.getString("o365.report.logon_value.datacenter_service").toLowerCase().contains(String.valueOf(filVal1).toLowerCase())){
				values.add(4L);
			} else if(rb.getString("o365.report.logon_value.delegate_admin").toLowerCase().contains(String.valueOf(filVal1).toLowerCase())){
				values.add(6L);
			}
		}else if(columName.equalsIgnoreCase("USER_TYPE")){
			if(rb.getString("o365.report.user_type.regular_user").toLowerCase().contains(String.valueOf(filVal1).toLowerCase())) {
				values.add(0L);
			}else if(rb.getString("o365.report.user_type.admin").toLowerCase().contains(String.valueOf(filVal1).toLowerCase())) {
				values.add(2L);
			}else if(rb.getString("o365.report.user_type.datacenter_transport").toLowerCase().contains(String.valueOf(filVal1).toLowerCase())){
				values.add(3L);
			}else if(rb.getString("o365.report.user_type.system_account").toLowerCase().contains(String.valueOf(filVal1).toLowerCase())) {
				values.add(4L);
			} else if(rb.getString("o365.report.user_type.application").toLowerCase().contains(String.valueOf(filVal1).toLowerCase())){
				values.add(5L);
			} else if(rb.getString("o365.report.user_type.service_principal").toLowerCase().contains(String.valueOf(filVal1).toLowerCase())){
				values.add(6L);
			}				
		}else if(filVal1 != null && filVal1.toString().trim().equalsIgnoreCase("-")){
			if(dataType.equals(0L)){
				values.add(null);
			} else {
				values.add("");
				values.add(null);
				values.add("-");
			}
		}else if( columName.equalsIgnoreCase("USED_DURATION_PERCENT") ){
			// Multiplies by 100 and narrows to int, so "5" gives 500. A non-numeric value throws
			// NumberFormatException.
			values.add((int)(Long.parseLong(filVal1.toString()) * 100L));
		}
		if(values.isEmpty())
		{
			// String.replace works on literal text, so every two backslashes in the value become
			// four.
			values.add(filVal1.toString().replace("\\\\", "\\\\\\\\"));
		}
		return values.toArray();
	}
}
