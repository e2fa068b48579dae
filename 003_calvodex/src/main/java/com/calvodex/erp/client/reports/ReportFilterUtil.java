/*
 * Groups flat request parameters such as filterName_2 and relOperator_2 into one map per filter
 * index, keyed by the text after the first underscore. The servlet form reads names from an
 * Enumeration, fills plain String maps and matches the four prefixes in propsList. The map form
 * reads a map of request values, builds JSONObjects and matches three prefixes, with filterValue
 * in place of filterInputValue. Both return TreeMaps, so filters come back in lexical index order.
 */
package com.calvodex.erp.client.reports;

import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ReportFilterUtil{

	/**
	 * Public, static and mutable, so the servlet variant and every other caller share this one
	 * list.
	 */
	public static List<String> propsList = null;

	static{
		propsList = new ArrayList<String>();
		propsList.add("filterName");
		propsList.add("relOperator");
		propsList.add("filterInputValue");
		propsList.add("isInheritChild");
	}

	public static Map<String, Map<String, String>> getFilterInputs(Enumeration<String> enumeration, HttpServletRequest request){

		Map<String,Map<String, String>> filterValueMap=new TreeMap<String,Map<String, String>>();

		while(enumeration.hasMoreElements()){

			String key=enumeration.nextElement();
			String value=request.getParameter(key);
			// Parameters whose names start with none of the prefixes are ignored by setInput.
			setInput(key,value,propsList,filterValueMap);
		}
		return filterValueMap;	
	}

	/**
	 * Example: key "relOperator_3" with value "eq" puts relOperator=eq into the map for index "3",
	 * creating that map if needed. Only the first matching prefix is used. A key with no
	 * underscore gets indexOf -1, so the whole key becomes the index, and "filterName_a_b" gets
	 * index "a_b".
	 */
	public static void setInput(String key,String value,List<String> propsList,Map<String,Map<String,String>> filterValueMap){

		for(Object object : propsList){
			String propertyName = (String)object;
			if(key.startsWith(propertyName)){
				int startIndex = key.indexOf("_");
				String idxString = key.substring(startIndex+1);
				Map<String, String> indexMap = filterValueMap.get(idxString);
				if(indexMap == null){
					indexMap = new HashMap<String, String>();
				}
				indexMap.put(propertyName, value);

				EmpUtil.emplog(1, "ReportFilterUtil : setInput : Filter Params : "+propertyName +" : "+value);

				filterValueMap.put(idxString,indexMap);
				break;
			}
		}
	}


	/**
	 * Any exception is printed and the map built so far is returned; a null requestMap therefore
	 * yields an empty map rather than null.
	 */
	public static Map<String, JSONObject> getFilterInputs(Map<String, String> requestMap){

		List<String> propsList = new ArrayList<String>();
		propsList.add("filterName");
		propsList.add("relOperator");
		propsList.add("filterValue");

		Map<String,JSONObject> filterValueMap=null;

		try{

			filterValueMap = new TreeMap<String,JSONObject>();
			Set<String> requestKeys = requestMap.keySet();
			for(String key: requestKeys){
				for(Object object : propsList){
					String propertyName = (String)object;
					if(key.startsWith(propertyName)){
						int startIndex = key.indexOf("_");
						String idxString = key.substring(startIndex+1);
						JSONObject indexMap = filterValueMap.get(idxString);
						if(indexMap == null){
							indexMap = new JSONObject();
						}
						indexMap.put(propertyName, requestMap.get(key));

						EmpUtil.emplog(1, "ReportFilterUtil : setInput : Filter Params : "+propertyName +" : "+requestMap.get(key));

						filterValueMap.put(idxString,indexMap);
						break;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return filterValueMap;
	}

}
