/*
 * Turns a summary report's COLUMNS and ROWS into pie-chart points and passes them to
 * HighChartsDataHandler to produce chart JSON for the dashboard header. When IS_GRAPH is true,
 * chart options, series, categories and axis column names are written onto the input object before
 * conversion; otherwise a "No Reports Available" message is returned. Exceptions are printed and
 * yield null or a partly built result.
 */
package com.calvodex.erp.client.ember.api.home;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;
import com.calvodex.erp.client.ember.api.graph.HighChartsDataHandler;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardHeaderDataGenerator implements ComponentGenerator {
	
	protected static Logger logger = Logger.getLogger("ERPLogger");

	public JSONObject generate(JSONObject jsonObject, ADSResourceBundle... rb) throws Exception {
		JSONObject retObject = null;
		try{
			// getBoolean throws when IS_GRAPH is absent or not boolean, and the catch then leaves
			// retObject null.
			if(jsonObject.getBoolean("IS_GRAPH")){
  	    			
  	    			JSONObject data = jsonObject.getJSONObject("REPORT_DATA");
  	    			// Chart options are written onto the input object itself, which is what
  	    			// getSummaryHighChartsJson receives.
  	    			jsonObject.put("IS_STACKED", false);		
  	    			jsonObject.put("IS_LOGARITHMIC", true);
  	    			jsonObject.put("GRAPH_TYPE", "pie");
  	    			jsonObject.put("CHART_COLOR", "#e3e3e3");
  	        		JSONArray columns = data.getJSONArray("COLUMNS");
  	        		JSONArray rows = data.getJSONArray("ROWS");
  	        		JSONArray seriesData = new JSONArray();
  	        		JSONArray categories = new JSONArray();
  	        		// The first column names the slice label key and the second its value key;
  	        		// columns ["Type","Count"] with row {"Type":"Logon","Count":4} give the point
  	        		// {name:"Logon", y:4}.
  	        		String x = columns.optString(0,null);
  	        		String y= columns.optString(1,null);
  	        		for(int i=0; i< rows.length(); i++){
  	        			JSONObject row = rows.getJSONObject(i);
  	        			categories.put(row.get(columns.get(0).toString()));
  	        			JSONObject temp = new JSONObject();
  	        			temp.put("name", row.get(columns.get(0).toString()));
  	        			temp.put("y",row.get(columns.get(1).toString()));
  	        			// Nested data is carried onto the point unchanged.
  	        			if(row.has("NESTED_DATA")){
  	        				temp.put("NESTED_DATA", row.get("NESTED_DATA"));
  	        			}
  	        			seriesData.put(temp);
  	        		}
  	        		JSONObject series = new JSONObject();
  	        		series.put("data", seriesData);
  	        		jsonObject.put("XCOLUMN", x);
  	        		jsonObject.put("YCOLUMN", y);
  	        		jsonObject.put("SERIESDATA", series);
  	        		jsonObject.put("CATEGORIES", categories);
  	        		retObject = new JSONObject();
  	        		retObject.put("COUNT", jsonObject.get("COUNT"));
  	        		JSONObject graphData = HighChartsDataHandler.getSummaryHighChartsJson(jsonObject);
  	        		// GRAPH_DATA is set only when the first series has at least one point, so an
  	        		// empty report returns just COUNT and JSON_RETURN.
  	        		if(graphData.has("series") && graphData.getJSONArray("series").length()>0 && 
  	        				graphData.getJSONArray("series").getJSONObject(0).has("data") &&
  	        				graphData.getJSONArray("series").getJSONObject(0).getJSONArray("data").length()>0){
  	        			retObject.put("GRAPH_DATA", graphData);
  	        		}
  	        		
  	        		retObject.put("JSON_RETURN", true);
				}
  	    		
  	        else{
  	        	
  	        	retObject = new JSONObject();
  	        	retObject.put("ERROR_MSG", "No Reports Available");
  	        	retObject.put("JSON_RETURN", true);
  	        }
		}catch(Exception e){
			e.printStackTrace();
		}
	    return retObject;
	}

}
