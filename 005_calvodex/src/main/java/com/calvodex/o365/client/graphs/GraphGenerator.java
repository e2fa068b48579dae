/*
 * Turns a prepared data model into a chart options object, and separately wraps finished chart
 * data into a layout component description. generate reads gtype, fullScreen, isDateTime,
 * axis_title, repData and isSize to set chart type, size, axes, data columns and tooltip format,
 * and switches off exporting, credits and the title. modifyGraphDetails swaps the chart for an
 * HTML message when a report is still running or there are no data columns.
 */
package com.calvodex.o365.client.graphs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphGenerator
  implements ComponentGenerator
{
  public GraphGenerator() {}
  
  public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb)
    throws Exception
  {
    JSONObject graphOptions = new JSONObject();
    // Running state and status pass through unchanged so the client can show them beside the
    // chart.
    if (dataModel.has("IS_REPORT_RUNNING"))
    {
      graphOptions.put("IS_REPORT_RUNNING", dataModel.getBoolean("IS_REPORT_RUNNING"));
    }
    if (dataModel.has("status"))
    {
      graphOptions.put("status", dataModel.getJSONObject("status"));
    }
    JSONObject chart = new JSONObject();
    
    if (dataModel.has("gtype")) {
      chart.put("type", dataModel.get("gtype"));
      // Only pie charts get plot options: selectable slices with bold names and percentage labels
      // to two decimals.
      if (dataModel.getString("gtype").equalsIgnoreCase("pie")) {
        JSONObject plotOptions = new JSONObject();
        JSONObject pie = new JSONObject();
        pie.put("allowPointSelect", true);
        pie.put("cursor", "pointer");
        JSONObject dL = new JSONObject();
        dL.put("enabled", true);
        dL.put("format", "<b>{point.name}</b>: {point.percentage:.2f} %");
        JSONObject style = new JSONObject();
        style.put("color", "black");
        style.put("width", "100px");
        // The label formatter puts a space after every dot in the slice name, so a.b.c shows as a.
        // b. c and can wrap inside the 100px label width.
        String formatter = "function(){\n                var tmp=this.point.name;\n                tmp=tmp.replace(/\\./gi,'. ');           \n                return tmp;\n                }";
        dL.put("formatter", formatter);
        dL.put("style", style);
        pie.put("dataLabels", dL);
        plotOptions.put("pie", pie);
        graphOptions.put("plotOptions", plotOptions);
      }
    } else {
      chart.put("type", "column");
    }
    
    // Without fullScreen the chart is fixed at 270 pixels high and the legend further down is
    // capped at 40 pixels; full-screen leaves both to the client.
    if (!dataModel.has("fullScreen")) {
      chart.put("height", 270);
    }
    graphOptions.put("chart", chart);
    // Date-time data gets a time axis with horizontal zoom; everything else uses category labels.
    if ((dataModel.has("isDateTime")) && (dataModel.getBoolean("isDateTime"))) {
      JSONObject xAxis = new JSONObject();
      xAxis.put("type", "datetime");
      graphOptions.put("xAxis", xAxis);
      chart.put("zoomType", "x");
    } else {
      JSONObject xAxis = new JSONObject();
      xAxis.put("type", "category");
      graphOptions.put("xAxis", xAxis);
    }
    JSONObject exporting = new JSONObject();
    exporting.put("enabled", false);
    graphOptions.put("exporting", exporting);
    JSONObject title = new JSONObject();
    title.put("text", "");
    graphOptions.put("title", title);
    JSONObject yAxis = new JSONObject();
    JSONObject titl = new JSONObject();
    if (dataModel.has("axis_title"))
    {
      titl.put("text", dataModel.getString("axis_title"));
    }
    else {
      titl.put("text", "");
    }
    titl.put("align", "middle");
    yAxis.put("title", titl);
    graphOptions.put("yAxis", yAxis);
    if (!dataModel.has("fullScreen")) {
      JSONObject legend = new JSONObject();
      legend.put("maxHeight", 40);
      graphOptions.put("legend", legend);
    }
    
    JSONObject credits = new JSONObject();
    credits.put("enabled", false);
    graphOptions.put("credits", credits);
    JSONObject data = new JSONObject();
    // repData is passed as column arrays, each with its name first, as the data processors build
    // them; without it the data block stays empty.
    if (dataModel.has("repData")) {
      JSONArray columns = dataModel.getJSONArray("repData");
      data.put("columns", columns);
    }
    graphOptions.put("data", data);
    JSONObject tooltip = new JSONObject();
    tooltip.put("useHTML", true);
    
    tooltip.put("headerFormat", "<span style=\"display:inline-block;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;max-width:35em;font-size: 10px\">{point.key}</span><br>");
    if ((dataModel.has("isSize")) && (dataModel.getBoolean("isSize")))
    {
      // The size formatter divides by 1024 while the value exceeds 1024, up to GB, and prints two
      // decimals: 3145728 becomes 3072 KB and then 3.00MB.
      String pointFormatter = "function(){\n    var oPoint=this.y;\n    var unit=\"bytes\";\n    if(oPoint>1024)\n    {\n    oPoint=oPoint/1024;\n    unit=\"KB\"\n    }\n    if(oPoint>1024)\n    {\n    oPoint=oPoint/1024;\n    unit=\"MB\"\n    }\n    if(oPoint>1024)\n    {\n    oPoint=oPoint/1024;\n    unit=\"GB\"\n    }\n    oPoint=oPoint.toFixed(2);\n    var formattedPoint=oPoint+unit;\n    var format='<span style=\"color:'+this.color+'\">\\u25CF</span>'+this.series.name+': <b>'+formattedPoint+'</b><br/>';\n    return format;\n    }";
      tooltip.put("pointFormatter", pointFormatter);
    }
    graphOptions.put("tooltip", tooltip);
    return graphOptions;
  }
  
  public static JSONObject modifyGraphDetails(JSONObject graphData, ADSResourceBundle rb)
  {
    JSONObject componentDetails = new JSONObject();
    try
    {
      componentDetails.put("responseType", "JSON");
      componentDetails.put("NAME", "chart-component");
      componentDetails.put("DATA", graphData);
      // A running report takes priority: the chart is replaced by a fetching message even when
      // data exists.
      if ((graphData.has("IS_REPORT_RUNNING")) && 
        (graphData.getBoolean("IS_REPORT_RUNNING"))) {
        componentDetails.put("NAME", "html-component");
        componentDetails.put("DATA", "<p class='fwdash-no-data'>" + rb.getString("o365.charts.fetching_data") + "</p>");
        componentDetails.put("IS_REPORT_RUNNING", graphData.getBoolean("IS_REPORT_RUNNING"));
      }
      else if (componentDetails.getJSONObject("DATA").getJSONObject("data").getJSONArray("columns").length() == 0) {
        componentDetails.put("NAME", "html-component");
        componentDetails.put("DATA", "<p class='fwdash-no-data'><i class='no-data-icon'></i><span>" + rb.getString("o365.charts.no_data_available") + "</span></p>");
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return componentDetails;
  }
}
