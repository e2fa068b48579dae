/*
 * Builds the JSON structures that report screens use. It turns a list of report maps into tab
 * descriptors with default paging, parses a query-style string into a default filter, and converts
 * row lists into per-column objects that carry an isHTML flag. getReportTabDetails calls
 * getReportTableRangeList on each tab's parameters, and the singleton keeps no state besides its
 * logger.
 */
package com.calvodex.erp.client.ember.api.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandlerUtil {

	private static Logger logger = Logger.getLogger("ERPLogger");
	/**
	 * Volatile so that getInstance's double-checked locking never hands out a partly constructed
	 * instance.
	 */
	private static volatile ReportHandlerUtil instance = null;
	
	
    public static ReportHandlerUtil getInstance() 
	{
		if(instance == null)
		{
			synchronized (ReportHandlerUtil.class) 
			{
				if(instance == null)
				{
					instance = new ReportHandlerUtil();
				}
			}
		}
		return instance;
	}
	
	private ReportHandlerUtil(){}
	
	/**
	 * Each list element must be a HashMap with cvID, Name and Report_Type, while Display_Name is
	 * optional. For cvID 7 the tab gets tabId and tabIdh "tabId_7" and tabName "tabName_7", and
	 * its report and chart data start as empty objects.
	 */
	public JSONArray getReportTabDetails(ArrayList cvIdList,ResourceBundle rb) throws Exception
    {
		logger.log(Level.FINE, "ReportHandlerUtil::getReportTabDetails() Method started, cvIdList - "+cvIdList);
		JSONArray tabList = new JSONArray();
        
        for(int i=0;i<cvIdList.size();i++) 
		{
        	HashMap map = (HashMap) cvIdList.get(i);
        	JSONObject tab = new JSONObject();
        	JSONObject tabInputParams = new JSONObject();
        	
        	Long cvId = Long.parseLong(map.get("cvID").toString());
        	
        	tabInputParams.put("cvId", Long.parseLong(map.get("cvID").toString()));
        	
			if (map.get("Display_Name") != null) 
			{
				tabInputParams.put("displayName", map.get("Display_Name").toString());
			}
			
			tabInputParams.put("name", map.get("Name").toString());
			tabInputParams.put("reportType",map.get("Report_Type").toString());
			tabInputParams.put("tabId", "tabId_" + cvId);
			tabInputParams.put("tabIdh", "tabId_" + cvId);
			tabInputParams.put("tabName", "tabName_" + cvId);
			tabInputParams.put("showSearch", true);
			tabInputParams.put("showSearchMethod", "searchAction");
			this.getReportTableRangeList(tabInputParams);
			
			tab.put("tabInputParams", tabInputParams);
			tab.put("tabReportData", new JSONObject());
			tab.put("tabChartData", new JSONObject());
			
			tabList.put(tab);
		}
		
		logger.log(Level.FINE, "ReportHandlerUtil::getReportTabDetails() Method completed, tabList - "+tabList);
		return tabList;
    }
	
	public void getReportTableRangeList(JSONObject inputParams) throws Exception 
	{
		logger.log(Level.FINE, "ReportHandlerUtil::getReportTableRangeList() Method started");
		// Only fills defaults when rangeList is absent, so paging the caller already set is kept.
		// With page length 25 it sets range 25 and fromIndex 1, and rangeList holds the values 25,
		// 50, 75 and 100.
		if (!inputParams.has("rangeList")) 
		{
			Integer pagelength = 25;
			inputParams.put("range", pagelength);
			inputParams.put("fromIndex", 1);

			JSONArray rangeList = new JSONArray();
			for(int i=1;i<=4;i++) 
			{
				JSONObject rangevalue = new JSONObject();
				rangevalue.put("value", pagelength*i);
				rangeList.put(rangevalue);
			}
			inputParams.put("rangeList", rangeList);
		}
	}
	

    /**
     * Expects at least four &-separated parts in the order filterName, relOperator, filterValue,
     * isMultiFilter. Each value starts one character past the key name, e.g.
     * "filterName=status&relOperator=eq&filterValue=open&isMultiFilter=false" gives filterName
     * "status", relOperator "eq", filterValue {"open": ""} and isMultiFilter "false". With fewer
     * parts the index error is caught and an empty object is returned.
     */
    public JSONObject getDefaultFilter(String filterString)
	{
		JSONObject retVal = new JSONObject();

		try
		{
			String[] keys = filterString.split("&");

			JSONObject filterObj = new JSONObject();

			filterObj.put("filterName",keys[0].substring(keys[0].indexOf("filterName") + 11));
			filterObj.put("relOperator",keys[1].substring(keys[1].indexOf("relOperator") + 12));
			JSONObject filterValue = new JSONObject();
			filterValue.put(keys[2].substring(keys[2].indexOf("filterValue") + 12),"");
			filterObj.put("filterValue",filterValue);
			filterObj.put("isMultiFilter",keys[3].substring(keys[3].indexOf("isMultiFilter") + 14));
			filterObj.put("isInheritChild","");

			retVal.put("0",filterObj);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return retVal;
	}

	/**
	 * This method is to format the list into JSON. Creates object using the list
	 * provided. [{column1:value1,column2:value2,....},{column1:value1,column2:value2,....},....]
	 * @param reportsList
	 * An 2D Arraylist which contains the values of columns
	 * @param columnList
	 * An Arraylist which contains the list of column objects which has column name available at key "COLUMNALIAS"
	 * If column name is not provided, the key "COLUMNNAME" will be used
	 * @return List<JSONObject> Array of JSONObjects
	 */
    public List<JSONObject> formatResult(List<ArrayList> reportsList, List<Map<String, Object>> columnList)
	{
		List<JSONObject> retVal = new ArrayList<JSONObject>();
		List<String> colNames = new ArrayList<String>();

		try
		{
			// The column name for position j comes from COLUMNALIAS, falling back to COLUMNNAME,
			// so row cells are matched to columns by position.
			for (int j = 0; j < columnList.size(); j++)
			{
				Map<String, Object> col = columnList.get(j);
				String colName = (String) col.get("COLUMNALIAS");
				if (colName == null)
				{
					colName = (String) col.get("COLUMNNAME");
				}
				colNames.add(colName);
			}

			for (int i = 0; i < reportsList.size(); i++)
			{
				ArrayList obj = reportsList.get(i);

				JSONObject retObj = new JSONObject();

				// Each row needs at least as many cells as there are columns, and cells beyond
				// that are ignored. Every column map needs a Boolean ISHTML, and any failure is
				// rethrown as a RuntimeException.
				for (int j = 0; j < colNames.size(); j++)
				{
					JSONObject jObj = new JSONObject();

					// A cell that is already a JSONObject gets isHTML added to that same object.
					// Any other cell is wrapped as {"value": cell, "isHTML": flag}.
					if (obj.get(j) instanceof JSONObject)
					{
						Map<String, Object> col = columnList.get(j);

						JSONObject tem = (JSONObject) obj.get(j);

						boolean isHtml = (boolean) col.get("ISHTML");
						tem.put("isHTML", isHtml);

						retObj.put(colNames.get(j), tem);
					}
					else
					{
						jObj.put("value", obj.get(j));
						Map<String, Object> col = columnList.get(j);

						boolean isHtml = (boolean) col.get("ISHTML");
						jObj.put("isHTML", isHtml);
						retObj.put(colNames.get(j), jObj);
					}
				}
				retVal.add(retObj);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return retVal;
	}

}
