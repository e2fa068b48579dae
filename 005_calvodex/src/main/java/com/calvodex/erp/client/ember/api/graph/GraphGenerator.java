/*
 * Maps the data model built by GraphDataProvider into a chart options object. graphType selects
 * the chart type and x-axis style, ylabel becomes the y-axis title, and the legend is placed by
 * graph type and series count. repData, pointWidth, graphTitle and GRAPH_COLUMN_NAME are copied
 * across, credits are disabled and the background color is fixed.
 */
package com.calvodex.erp.client.ember.api.graph;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphGenerator implements ComponentGenerator{
    
    protected static Logger logger = Logger.getLogger("ERPLogger");
    
    @Override
    public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception{
        JSONObject graphOptions = new JSONObject();
        JSONObject chart = new JSONObject(), xAxis = new JSONObject();
        String graphType = dataModel.getString("graphType");
        chart.put("backgroundColor", "#f6f6f6");
        if(graphType.contains("stack")){
            chart.put("type","bar");
            xAxis.put("categories",dataModel.get("categories"));
            graphOptions.put("isStackGraph", true);
        }else if(graphType.contains("bar")){
            chart.put("type","bar");
            xAxis.put("type", "category");
        }else if(graphType.contains("timeseries")){
            chart.put("type","line");
            xAxis.put("type","datetime");
        }else if(graphType.contains("pie3d")){
            chart.put("type", "pie");
        }
        graphOptions.put("chart", chart);
        graphOptions.put("xAxis", xAxis);
        JSONObject yAxis = new JSONObject();
        JSONObject title = new JSONObject();
        title.put("text", dataModel.getString("ylabel"));
        title.put("align", "middle");
        yAxis.put("title", title);
        graphOptions.put("yAxis", yAxis);
        JSONObject legend = new JSONObject();
        JSONObject style = new JSONObject();
        style.put("textOverflow", "ellipsis");
        style.put("overflow", "hidden");
        style.put("whiteSpace","nowrap");
        style.put("width",200);
        legend.put("itemStyle", style);
        legend.put("useHTML",true);
        legend.put("maxHeight",180);
        legend.put("layout","vertical");
        // Time-series legends sit at the right middle unless layoutTagId is present. In every
        // other case the legend sits at the bottom: centered when there is exactly one series, and
        // otherwise laid out horizontally at width 400.
        if(graphType.contains("timeseries") && !dataModel.has("layoutTagId")){
            legend.put("align","right");
            legend.put("verticalAlign", "middle");
        }else{
            if(dataModel.has("repData") && ((JSONArray)dataModel.get("repData")).length() == 1){
                legend.put("align","center");
            }else{
                legend.put("width",400);
                legend.put("layout","horizontal");
            }
            legend.put("verticalAlign", "bottom");
        }
        graphOptions.put("legend", legend);
        JSONObject credits = new JSONObject();
        credits.put("enabled", false);
        graphOptions.put("credits", credits);
        JSONObject data = new JSONObject();
        if(dataModel.has("repData")){
            JSONArray columns = dataModel.getJSONArray("repData");
            data.put("columns", columns);
        }
        if(dataModel.has("pointWidth")){
            // pointWidth is passed on as the string "true" or "false", not as a boolean.
            graphOptions.put("pointWidth", dataModel.getString("pointWidth"));
        }
        graphOptions.put("data",data);
        graphOptions.put("title", dataModel.getString("graphTitle"));
        graphOptions.put("GRAPH_COLUMN_NAME",dataModel.getString("GRAPH_COLUMN_NAME"));
        return graphOptions;
    }
}
