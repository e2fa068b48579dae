/*
 * Turns the REPORT_DATA built by the dashboard data provider into a chart-component response.
 * Chart settings come from the container's TYPE options, and each report row adds one category
 * plus one name/y point from the first two columns. HighChartsDataHandler then builds the chart
 * JSON. Any exception is printed and null is returned.
 */
package com.calvodex.erp.client.ember.api.graph;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;
import com.calvodex.ads.fw.layout.ContainerOptions;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardGraphGenerator implements ComponentGenerator{

	protected static Logger logger = Logger.getLogger("ERPLogger");

	@Override
	public JSONObject generate(JSONObject jsonObject, ADSResourceBundle... rb) throws Exception {
		try{
			Long containerId = jsonObject.getLong("containerId");
			JSONObject data = jsonObject.getJSONObject("REPORT_DATA");
			JSONObject conOptions = new ContainerOptions().getDataModel(containerId);
			// Only the first key under TYPE is used, so a container with several type entries gets
			// whichever key the iterator yields first.
			Object priority = conOptions.getJSONObject("TYPE").keys().next();
			JSONObject type = conOptions.getJSONObject("TYPE").getJSONObject((String)priority);
			jsonObject.put("IS_STACKED", type.get("IS_STACKED"));
			jsonObject.put("IS_LOGARITHMIC", type.get("IS_LOGARITHMIC"));
			jsonObject.put("GRAPH_TYPE", type.get("TYPE"));
			jsonObject.put("CHART_COLOR", type.get("CHART_COLOR"));
			JSONArray columns = data.getJSONArray("COLUMNS");
			JSONArray rows = data.getJSONArray("ROWS");
			 JSONArray seriesData = new JSONArray();
			 JSONArray categories = new JSONArray();
			String x = columns.optString(0,null);
			String y = columns.optString(1,null);
			// Every row needs both the first and second column keys. A missing key makes get
			// throw, and the method returns null.
			for(int i=0;i<rows.length();i++){
				JSONObject row = rows.getJSONObject(i);
				categories.put(row.get(columns.get(0).toString()));
				JSONObject temp = new JSONObject();
				temp.put("name",row.get(columns.get(0).toString()));
				temp.put("y",row.get(columns.get(1).toString()));
				seriesData.put(temp);
			}
			JSONObject series = new JSONObject();
			series.put("data",seriesData);
			jsonObject.put("XCOLUMN",x);
			 jsonObject.put("YCOLUMN",y);
			jsonObject.put("SERIESDATA",series);
			jsonObject.put("CATEGORIES",categories);
			JSONObject retObject = new JSONObject();
			retObject.put("responseType","JSON");
			retObject.put("DATA",HighChartsDataHandler.getSummaryHighChartsJson(jsonObject));
			retObject.put("NAME","chart-component");
			retObject.put("return",true);
			return retObject;
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
