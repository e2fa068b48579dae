/*
 * Converts a model holding two nested JSON objects, organizationNoTrafficGraph and
 * organizationVolTrafficGraph, into chart options for two pie charts. The charts are drawn into
 * the NoSummary and VolSummary targets. Each nested object supplies its own axis title, data
 * columns, graph title and column name under keys suffixed No or Vol. Both charts share one
 * legend, disabled credits and an empty xAxis. A missing nested object makes get throw, and
 * generate passes that exception to its caller.
 */
package com.calvodex.erp.client.home;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrgTrafficGraphGenerator implements ComponentGenerator{
	
	/**
	 * A single stateless instance is kept; volatile makes its lazy publication visible to all
	 * threads.
	 */
	private static volatile OrgTrafficGraphGenerator orgTrafficGraphGenerator=null;
    	
 	/**
 	 * The method lock alone already serializes creation; the inner check keeps a second instance
 	 * from being built.
 	 */
 	public static synchronized OrgTrafficGraphGenerator getInstance(){
		if(orgTrafficGraphGenerator== null){	
			synchronized(OrgTrafficGraphGenerator.class){
				if(orgTrafficGraphGenerator==null){
					orgTrafficGraphGenerator = new OrgTrafficGraphGenerator();
				}
			}
		}
		return orgTrafficGraphGenerator;
	}
 	
 	@Override
	public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb)
			throws Exception {
 		
 		// Either key being absent throws a JSONException, and a value that is not a JSONObject
 		// throws a ClassCastException.
 		JSONObject dataModelNo=(JSONObject)dataModel.get("organizationNoTrafficGraph");
 		JSONObject dataModelVol=(JSONObject)dataModel.get("organizationVolTrafficGraph");
 		
		
		JSONObject graphOptions=new JSONObject();
		JSONObject chartNo=new JSONObject();
		JSONObject chartVol=new JSONObject();
		JSONObject tooltip= new JSONObject();
		JSONObject xAxis= new JSONObject();
    	
    	chartNo.put("backgroundColor", "#ffffff");
    	chartNo.put("type", "pie");
    	chartNo.put("renderTo","NoSummary");
    	graphOptions.put("chartNo", chartNo);
    	
    	chartVol.put("backgroundColor", "#ffffff");
    	chartVol.put("type", "pie");
    	chartVol.put("renderTo","VolSummary");
    	graphOptions.put("chartVol", chartVol);
    	
    	graphOptions.put("xAxis", xAxis);
    	
    	JSONObject yAxisNo=new JSONObject();
    	JSONObject titleNo=new JSONObject();
    	// optString returns null for a missing label, and org.json put with a null value stores
    	// nothing, so the title then has no text.
    	titleNo.put("text", dataModelNo.optString("ylabelNo", null));
    	titleNo.put("align", "middle");
    	yAxisNo.put("titleNo", titleNo);
    	graphOptions.put("yAxisNo", yAxisNo);
    	
    	JSONObject yAxisVol=new JSONObject();
    	JSONObject titleVol=new JSONObject();
    	titleVol.put("text", dataModelVol.optString("ylabelVol", null));
    	titleVol.put("align", "middle");
    	yAxisVol.put("titleVol", titleVol);
    	graphOptions.put("yAxisVol", yAxisVol);
    	
    	
    	JSONObject legend=new JSONObject();
    	JSONObject style=new JSONObject();
    	style.put("textOverflow", "ellipsis");
    	style.put("overflow", "hidden");
    	style.put("whiteSpace", "nowrap");
    	// Legend items are cut with an ellipsis beyond 30 characters; more items than fit in 180
    	// pixels need the legend's own scrolling.
    	style.put("maxWidth","30ch");
    	legend.put("itemStyle", style);
    	legend.put("useHTML", true);
    	legend.put("maxHeight", 180);
    	legend.put("align", "center");
    	legend.put("verticalAlign", "bottom");
    	legend.put("layout", "vertical");
    	graphOptions.put("legend", legend);
    	
    	JSONObject credits=new JSONObject();
    	credits.put("enabled", false);
    	graphOptions.put("credits", credits);
    	
    	
    	JSONObject dataNo=new JSONObject();
    	// Without repDataNo the chart gets an empty data object rather than an error; the Vol
    	// branch below works the same way.
    	if(dataModelNo.has("repDataNo")){
	    	JSONArray columns = dataModelNo.getJSONArray("repDataNo");
	    	dataNo.put("columns", columns);
    	}
    	
    	
    	JSONObject dataVol=new JSONObject();
    	if(dataModelVol.has("repDataVol")){
	    	JSONArray columns = dataModelVol.getJSONArray("repDataVol");
	    	dataVol.put("columns", columns);
    	}
    	 	
    	graphOptions.put("dataNo", dataNo);
    	graphOptions.put("dataVol", dataVol);
    	
    	graphOptions.put("titleNo", dataModelNo.optString("graphTitleNo", null));
    	graphOptions.put("titleVol", dataModelVol.optString("graphTitleVol", null));
    	
    	graphOptions.put("GRAPH_COLUMN_NAME_NO",dataModelNo.optString("GRAPH_COLUMN_NAME_NO", null));
    	graphOptions.put("GRAPH_COLUMN_NAME_VOL",dataModelVol.optString("GRAPH_COLUMN_NAME_VOL", null));
    	
    	// These fixed flags tell the consumer to read two data sets from this JSON.
    	graphOptions.put("HAS_MULTIPLE_GRAPH_DATA", true);
    	
    	graphOptions.put("GRAPH_COMPONENT_TYPE", "JSON");
 		
		return graphOptions;
	}

}
