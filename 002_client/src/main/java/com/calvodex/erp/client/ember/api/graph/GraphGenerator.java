/*
 * Turns a graph dataModel into a chart options JSON object. It reads the keys GraphDataProvider
 * writes: graphType, repData, categories, ylabel, pointWidth, hidePinDashboard, graphTitle and
 * GRAPH_COLUMN_NAME. The chart type, axes, legend placement, series data and a random element id
 * are set from those values.
 */
package com.calvodex.erp.client.ember.api.graph;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphGenerator implements ComponentGenerator {

	protected static Logger logger = Logger.getLogger("ERPLogger");

	@Override
	public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception {

		JSONObject graphOptions = new JSONObject();
		JSONObject chart = new JSONObject();
		JSONObject legend;

		JSONObject xAxis = new JSONObject();

		// The first contains test on graphType throws if graphType is absent, because optString
		// returns null here.
		String graphType = dataModel.optString("graphType", null);

		if (dataModel.has("reportData") && dataModel.get("reportData") != null) {
			graphOptions.put("reportData", dataModel.get("reportData"));
		}
		chart.put("height", "236");
		// The tests run in the same order as in the data provider, so a type containing "stack" is
		// drawn as a column chart with the category X axis.
		if (graphType.contains("stack")) {
			chart.put("type", "column");
			xAxis.put("categories", dataModel.get("categories"));
			graphOptions.put("isStackGraph", true);
			graphOptions.put("tooltip", new JSONObject());
		} else if (graphType.contains("bar")) {
			chart.put("type", "column");
			xAxis.put("type", "category");
			graphOptions.put("tooltip", new JSONObject());
		} else if (graphType.contains("timeseries")) {
			chart.put("type", "line");
			xAxis.put("type", "datetime");
		} else if (graphType.contains("pie3d")) {
			chart.put("type", "pie");
		}
		graphOptions.put("chart", chart);

		// xAxis
		graphOptions.put("xAxis", xAxis);

		JSONObject yAxis = new JSONObject();
		JSONObject title = new JSONObject();
		JSONObject yAxisTitle = new JSONObject();
		yAxisTitle.put("font-size", "11px");
		yAxisTitle.put("font-family", "\"Verdana\", Helvetica Neue, Helvetica, Arial, sans-serif");
		title.put("text", dataModel.optString("ylabel", null));
		title.put("align", "middle");
		title.put("style", yAxisTitle);
		yAxis.put("title", title);
		graphOptions.put("yAxis", yAxis);

		legend = new JSONObject();

		JSONObject style = new JSONObject();

		style.put("textOverflow", "ellipsis");
		style.put("overflow", "hidden");
		style.put("whiteSpace", "nowrap");
		style.put("width", 200);
		legend.put("itemStyle", style);
		legend.put("maxHeight", 180);
		legend.put("layout", "vertical");

		// The later copy of hidePinDashboard from the dataModel overwrites the true set here
		// whenever that key is present.
		if (graphType.contains("timeseries") && !dataModel.has("layoutTagId")) {
			legend.put("align", "right");
			legend.put("verticalAlign", "middle");
			// timeseries graphs without a layout tag hide the pin to dashboard option
			graphOptions.put("hidePinDashboard", true);
		} else {
			// A single series gets a centred vertical legend. Several series, or no repData, get a
			// horizontal legend, with the legend at the bottom in both cases.
			if (dataModel.has("repData") && ((JSONArray) dataModel.get("repData")).length() == 1) {
				legend.put("align", "center");
			} else {
				legend.put("layout", "horizontal");
			}
			legend.put("verticalAlign", "bottom");
		}

		graphOptions.put("legend", legend);

		JSONObject credits = new JSONObject();
		credits.put("enabled", false);
		graphOptions.put("credits", credits);
		JSONObject data = new JSONObject();
		// The series array is passed under data.columns. When repData is absent, data stays an
		// empty object.
		if (dataModel.has("repData")) {
			JSONArray columns = dataModel.getJSONArray("repData");
			data.put("columns", columns);
		}		
		if (dataModel.has("pointWidth")) {
			graphOptions.put("pointWidth", dataModel.optString("pointWidth", null));
		}
		if (dataModel.has("hidePinDashboard")) {
			graphOptions.put("hidePinDashboard", dataModel.getBoolean("hidePinDashboard"));
		}
		graphOptions.put("data", data);
		graphOptions.put("id", "chart_" + RandomNumberGenerator.GetRandomInteger());
		graphOptions.put("title", dataModel.optString("graphTitle", null));
		graphOptions.put("GRAPH_COLUMN_NAME", dataModel.optString("GRAPH_COLUMN_NAME", null));
		graphOptions.put("responseType", "JSON");
		return graphOptions;
	}

}
