/*
 * Turns a dashboard header component's data into the JSON the client renders. When IS_GRAPH is
 * set, it writes pie chart settings and a Highcharts series into the input object from the first
 * two report columns, and asks HighChartsDataHandler for the chart JSON. Otherwise it returns only
 * the count and icon data. Both results carry JSON_RETURN true.
 */
package com.calvodex.erp.client.ember.api.home;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;
import com.calvodex.erp.client.ember.api.graph.HighChartsDataHandler;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365DashboardHeaderDataGenerator implements ComponentGenerator
{
	protected static Logger logger = Logger.getLogger("ERPLogger");

	public JSONObject generate(JSONObject jsonObject, ADSResourceBundle... rb) throws Exception 
	{
		JSONObject retObject = null;
		if(jsonObject.getBoolean("IS_GRAPH"))
		{
			JSONObject data=jsonObject.getJSONObject("REPORT_DATA");
			jsonObject.put("IS_STACKED", false);
			jsonObject.put("IS_LOGARITHMIC", true);
			jsonObject.put("GRAPH_TYPE", "pie");
			jsonObject.put("CHART_COLOR","#e3e3e3");
			JSONArray columns=data.getJSONArray("COLUMNS");
			JSONArray rows=data.getJSONArray("ROWS");
			JSONArray seriesData = new JSONArray();
			JSONArray categories = new JSONArray();
			// The first column names the slice labels and the second names the values, and
			// optString yields null when a column is missing.
			String x = columns.optString(0, null);
			String y = columns.optString(1, null);

			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				// Each row becomes a point whose name and y come from those columns, so columns
				// ["Type","Count"] and row {"Type":"Spam","Count":5} give {"name":"Spam","y":5}.
				categories.put(row.get(columns.get(0).toString()));
				JSONObject temp = new JSONObject();
				temp.put("name", row.get(columns.get(0).toString()));
				temp.put("y", row.get(columns.get(1).toString()));
				// Nested data is carried into the point unchanged.
				if(row.has("NESTED_DATA"))
				{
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
			retObject=new JSONObject();
			retObject.put("COUNT", jsonObject.get("COUNT"));
			JSONObject graphData = HighChartsDataHandler.getSummaryHighChartsJson(jsonObject);
			// An error message takes the place of the chart, and the chart is attached only when
			// its first series has at least one data point.
			if(jsonObject.has("ERROR_MSG")){
				retObject.put("ERROR_MSG", jsonObject.get("ERROR_MSG"));
			}else if(graphData.has("series")  && graphData.getJSONArray("series").length()>0
						&& graphData.getJSONArray("series").getJSONObject(0).has("data")
						&& graphData.getJSONArray("series").getJSONObject(0).getJSONArray("data").length()>0){
				retObject.put("GRAPH_DATA", graphData);}
			retObject.put("JSON_RETURN", true);
		}
		else
		{
			retObject=new JSONObject();
			retObject.put("COUNT", jsonObject.get("COUNT"));
			if(jsonObject.has("ICON_DATA"))
				retObject.put("ICON_DATA", jsonObject.get("ICON_DATA"));
			retObject.put("JSON_RETURN", true);
		}

		return retObject;
	}
}
