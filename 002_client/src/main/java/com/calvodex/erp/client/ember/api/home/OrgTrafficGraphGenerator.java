/*
 * Builds a Highcharts-style options object for two pie charts, message count and message volume,
 * rendered into the elements NoSummary and VolSummary. Titles, axis labels, column names and
 * column data come from the two nested graph models, and the sent and received report data come
 * from the top-level model. getInstance hands out one shared instance. generate keeps no state
 * between calls.
 */
package com.calvodex.erp.client.ember.api.home;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrgTrafficGraphGenerator implements ComponentGenerator
{
	private static volatile OrgTrafficGraphGenerator orgTrafficGraphGenerator = null;

	/**
	 * The method is synchronized and also uses a checked lock on a volatile field, so only one
	 * instance is ever created.
	 */
	public static synchronized OrgTrafficGraphGenerator getInstance() 
	{
		if ( orgTrafficGraphGenerator == null ) 
		{
			synchronized ( OrgTrafficGraphGenerator.class ) 
			{
				if ( orgTrafficGraphGenerator == null ) 
				{
					orgTrafficGraphGenerator = new OrgTrafficGraphGenerator();
				}
			}
		}
		return orgTrafficGraphGenerator;
	}

	public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb)
			throws Exception 
	{
		// Both nested models must be present, or get throws and generate fails.
		JSONObject dataModelNo = (JSONObject) dataModel.get("organizationNoTrafficGraph");
		JSONObject dataModelVol = (JSONObject) dataModel.get("organizationVolTrafficGraph");

		JSONObject graphOptions = new JSONObject();
		JSONObject chartNo = new JSONObject();
		JSONObject chartVol = new JSONObject();
		JSONObject options = new JSONObject();
		JSONObject xAxis = new JSONObject();
		chartNo.put("backgroundColor", "#ffffff");
		chartNo.put("type", "pie");
		chartNo.put("renderTo", "NoSummary");
		graphOptions.put("chartNo", chartNo);
		chartVol.put("backgroundColor", "#ffffff");
		chartVol.put("type", "pie");
		chartVol.put("renderTo", "VolSummary");
		graphOptions.put("chartVol", chartVol);
		graphOptions.put("xAxis", xAxis);

		JSONObject yAxisNo = new JSONObject();
		JSONObject titleNo = new JSONObject();
		// optString yields null for a missing label, and org.json drops a key that is put with a
		// null value, so the title then has no text entry.
		titleNo.put("text", dataModelNo.optString("ylabelNo", null));
		titleNo.put("align", "middle");
		yAxisNo.put("titleNo", titleNo);
		graphOptions.put("yAxisNo", yAxisNo);

		JSONObject yAxisVol = new JSONObject();
		JSONObject titleVol = new JSONObject();
		titleVol.put("text", dataModelVol.optString("ylabelVol", null));
		titleVol.put("align","middle");
		yAxisVol.put("titleVol", titleVol);
		graphOptions.put("yAxisVol", yAxisVol);
		JSONObject legend = new JSONObject();
		JSONObject style = new JSONObject();
		style.put("textOverflow", "ellipsis");
		style.put("overflow", "hidden");
		style.put("whiteSpace", "nowrap");
		legend.put("itemStyle", style); 
		// The legend is capped at 180 pixels, and long item names are cut with an ellipsis on a
		// single line.
		legend.put("maxHeight", 180);
		legend.put("align", "center");
		legend.put("verticalAlign", "bottom");
		legend.put("layout", "horizontal");
		graphOptions.put("legend", legend);
		JSONObject credits = new JSONObject();
		credits.put("enabled", false);
		graphOptions.put("credits", credits);
		JSONObject dataNo = new JSONObject();
		// Column data is added only when present, so a missing dataNo or dataVol list leaves an
		// empty data object.
		if(dataModelNo.has("repDataNo"))
		{
			JSONArray columns=dataModelNo.getJSONArray("repDataNo");
			dataNo.put("columns", columns);
		}
		JSONObject dataVol = new JSONObject();
		if(dataModelVol.has("repDataVol"))
		{
			JSONArray columns=dataModelVol.getJSONArray("repDataVol");
			dataVol.put("columns", columns);
		}
		graphOptions.put("dataNo", dataNo);
		graphOptions.put("dataVol", dataVol);
		graphOptions.put("titleNo", dataModelNo.optString("graphTitleNo", null));
		graphOptions.put("titleVol", dataModelVol.optString("graphTitleVol", null));
		graphOptions.put("GRAPH_COLUMN_NAME_NO", dataModelNo.optString("GRAPH_COLUMN_NAME_NO", null));
		graphOptions.put("GRAPH_COLUMN_NAME_VOL", dataModelVol.optString("GRAPH_COLUMN_NAME_VOL", null));
		graphOptions.put("HAS_MULTIPLE_GRAPH_DATA", true);
		graphOptions.put("GRAPH_COMPONENT_TYPE", "JSON");
		// These two keys are read with get, so a model without them makes generate throw.
		graphOptions.put("reportdataSent", dataModel.get("reportData_Sent"));
		graphOptions.put("reportdataReceived", dataModel.get("reportData_Rcvd"));
		return graphOptions;
	}
}
