/*
 * Converts a report description JSON into a Highcharts options object. convertToHighChartsFormat
 * dispatches on REPORT_TYPE: SUMMARY goes to getSummaryHighChartsJson, MATRIX to
 * getMatrixHighChartsJson, and any other or absent type yields null. The summary builder reads
 * SERIESDATA, CATEGORIES, GRAPH_TYPE, label keys and flags. It resolves labels through the
 * resource bundle and assembles series, legend, axes, chart and plotOptions, embedding JavaScript
 * functions as plain strings for the client to evaluate. When IS_SUMMARY_WIDGET is set, a compact
 * pie-style layout with a CUSTOMLEGENDS list replaces the built-in legend.
 */
package com.calvodex.erp.client.ember.api.graph;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighChartsDataHandler {

    public static JSONObject convertToHighChartsFormat(JSONObject jsonObject) throws JSONException {
        String reportType = jsonObject.optString("REPORT_TYPE", null);
        if (reportType == null) {
            return null;
        }

        switch (reportType) {
            case "SUMMARY":
                return getSummaryHighChartsJson(jsonObject);
            case "MATRIX":
                return getMatrixHighChartsJson(jsonObject);
        }
        return null;
    }

    /**
     * Every exception inside the try is swallowed, so a failure part way returns only the keys put
     * so far, possibly an empty object. For example, if neither title nor YLABEL is present,
     * rb.getString(null) throws NullPointerException at the first series put.
     */
    public static JSONObject getSummaryHighChartsJson(JSONObject jsonObject) throws JSONException {
        JSONObject returnObj = new JSONObject();
             try{
                 ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                JSONArray series = new JSONArray();
                // These reads use the throwing getters, so a missing SERIESDATA, CATEGORIES or
                // GRAPH_TYPE yields an empty result.
                JSONObject seriesData = jsonObject.getJSONObject("SERIESDATA");
                JSONArray categories = jsonObject.getJSONArray("CATEGORIES");
                Object graphType = jsonObject.get("GRAPH_TYPE");
                // title falls back to YLABEL; title, XLABEL and YLABEL are all used as resource
                // bundle keys, not as display text.
                String title = jsonObject.optString("title", jsonObject.optString("YLABEL", null));
                String xLabel = jsonObject.optString("XLABEL", null);
                String yLabel = jsonObject.optString("YLABEL", null);
                String color = jsonObject.optString("CHART_COLOR", null);
                boolean isSummaryWidget = jsonObject.optBoolean("IS_SUMMARY_WIDGET", false);
                JSONObject plotOptions = new JSONObject();

                // The click handler acts only when the chart's REPORT_VIEW equals 4. With
                // COMPLIANCE_REPORT_REDIRECTION set, it replaces each ${name} placeholder with the
                // clicked point's FIELD[name] and navigates there. Otherwise it appends FIELD to
                // the report route. Both chart values are copied in at the chart block further
                // down.
                plotOptions.put("series", new JSONObject().put("point", new JSONObject().put("events", new JSONObject().put("click",
                        "function(event){\n" +
                                "\t        var reportView = event.point.series.chart.userOptions.chart.REPORT_VIEW;\n" +
                                "\t        var compReportRedirection = event.point.series.chart.userOptions.chart.COMPLIANCE_REPORT_REDIRECTION;\n" +
                                "\t        if(reportView && reportView == 4)\n" +
                                "\t        {\n" +
                                "\t            if(compReportRedirection)\n" +
                                "\t            {\n" +
                                "                    var regEx = /\\$\\{([A-Za-z_]*)}/g;\n" +
                                "                    var hrefString = compReportRedirection;\n" +
                                "                    var result = regEx.exec(compReportRedirection);\n" +
                                "                    while(result != null)\n" +
                                "                    {\n" +
                                "                        var param = result[1];\n" +
                                "                        hrefString = hrefString.replace(\"${\"+param+\"}\",event.point.options.FIELD[param]);\n" +
                                "                        result = regEx.exec(compReportRedirection);\n" +
                                "                    }\n" +
                                "                    window.location.href = hrefString;\n" +
                                "\t            }\n" +
                                "\t            else\n" +
                                "\t            {\n" +
                                "\t                window.location.href = \"index2.do?url=emberapp#/reports/report/\"+event.point.options.FIELD;\n" +
                                "\t            }\n" +
                                "\t        }\n" +
                                "\t    }"
                )
                )));
                // Default pie palette; for summary widgets it may be replaced by COLUMN_PROPS
                // colors further down.
                JSONArray pieColors = new JSONArray().put("#0091CC").put("#AA24F1").put("#FFB738").put("#00D0A1").put("#ED3DBB").put("#08AC3F").put("#DB3E45").put("#A5D8FC").put("#00CCE9").put("#FFA412").put("#816EC2").put("#D300ED").put("#FF49CE").put("#1DCB92").put("#F3C100").put("#8B5158").put("#484848");
                // pie and donut both render as Highcharts pie, with donut adding innerSize 50%;
                // any other GRAPH_TYPE value is used directly as the chart type and as the
                // plotOptions key.
                switch (graphType.toString()) {
                    case "pie":
                        // Widgets hide the series from the Highcharts legend because they get
                        // custom legend entries later.
                        Boolean showInLegend = true;
                        if (isSummaryWidget) {
                            showInLegend = false;
                        }
                        // seriesData is modified in place and becomes the only element of series.
                        series.put(seriesData.put("showInLegend", showInLegend).put("name", rb.getString(title)));
                        // The legend formatter looks up the category name by point index on the
                        // first axis and cuts it to 20 characters plus "...", so a 25-character
                        // name shows its first 20 characters and an ellipsis.
                        returnObj.put("legend", new JSONObject()
                                .put("itemMarginTop", 5)
                                .put("itemMarginBottom", 5)
                                .put("layout", "vertical")
                                .put("verticalAlign", "middle")
                                .put("align", "right")
                                .put("labelFormatter", "function() {\n                                                var legendIndex = this.index;\n                                                var legendName = this.series.chart.axes[0].categories[legendIndex].toString();\n\n                                                return legendName.length <= 20 ? legendName : legendName.substring(0,20)+\"...\";\n                                              }")
                        );
                        returnObj.put("plotOptions", plotOptions.put("pie", new JSONObject().put("allowPointSelect", true)
                                .put("cursor", "pointer").put("showInLegend", true)
                                .put("dataLabels", new JSONObject().put("enabled", false)).put("colors", pieColors)));

                        break;
                    case "donut":
                        // Rewriting graphType to "pie" makes the chart type pie in both chart
                        // blocks.
                        graphType = "pie";
                        Boolean showInLegendDonut = true;
                        if (isSummaryWidget) {
                            showInLegendDonut = false;
                        }
                        series.put(seriesData.put("innerSize", "50%").put("showInLegend", showInLegendDonut).put("name", rb.getString(title)));
                        returnObj.put("legend", new JSONObject()
                                .put("itemMarginTop", 5)
                                .put("itemMarginBottom", 5)
                                .put("layout", "vertical")
                                .put("verticalAlign", "middle")
                                .put("align", "right")
                                .put("labelFormatter", "function() {\n                                                var legendIndex = this.index;\n                                                var legendName = this.series.chart.axes[0].categories[legendIndex].toString();\n\n                                                return legendName.length <= 20 ? legendName : legendName.substring(0,20)+\"...\";\n                                              }")
                        );
                        returnObj.put("plotOptions", plotOptions.put("pie", new JSONObject().put("allowPointSelect", true)
                                .put("cursor", "pointer").put("showInLegend", true)
                                .put("dataLabels", new JSONObject().put("enabled", false)).put("colors", pieColors)));
                        break;
                    default:
                        // FIELD carries the XCOLUMN name read by the click handler; the (String)
                        // cast selects the String overload of optString.
                        series.put(seriesData.put("color", color).put("showInLegend",false).put("name", rb.getString(title)).put("FIELD", jsonObject.optString("XCOLUMN", (String) null)));
                        returnObj.put("legend", new JSONObject()
                                .put("itemMarginTop", 5)
                                .put("itemMarginBottom", 5)
                                .put("layout", "vertical")
                                .put("verticalAlign", "bottom")
                                .put("align", "center")
                        );
                        // plotOptions is keyed by the type, e.g. "column" maps to maxPointWidth 30
                        // and minPointLength 3, so small nonzero bars still get a visible height.
                        returnObj.put("plotOptions", plotOptions.put(String.valueOf(graphType), new JSONObject().put("maxPointWidth", 30)
                                .put("minPointLength", 3).put("borderColor", "transparent")));
                        break;
                }
                // The JavaScript try/catch covers non-string axis values. For 5, length is
                // undefined, the comparison is false, and substring throws; val stays 5.
                returnObj.put("xAxis", new JSONObject().put("categories", categories).put("title", new JSONObject().put("text", rb.getString(xLabel))).put("labels", new JSONObject().put("formatter", "function() {\n   var val=this.value; \n try {\n  val = this.value.length <= 20 ? this.value : this.value.substring(0,20)+\"...\"; }catch(e){} \treturn val\n      }")));
                returnObj.put("credits", new JSONObject().put("enabled", false));
                returnObj.put("title", new JSONObject().put("style", new JSONObject().put("display", "none")));
                // REPORT_VIEW and COMPLIANCE_REPORT_REDIRECTION go into the chart options so the
                // click handler can read them from userOptions.chart.
                returnObj.put("chart", new JSONObject()
                        .put("type", graphType)
                        .put("zoomType", "xy")
                        .put("backgroundColor", "transparent")
                        .put("REPORT_VIEW", jsonObject.opt("REPORT_VIEW"))
                        .put("COMPLIANCE_REPORT_REDIRECTION", jsonObject.opt("COMPLIANCE_REPORT_REDIRECTION"))
                );
                returnObj.put("yAxis", new JSONObject().put("allowDecimals", false)
                        .put("min", 0).put("title", new JSONObject().put("text", rb.getString(yLabel))));
                returnObj.put("series", series);

                // A logarithmic axis is used only with more than one data point, IS_LOGARITHMIC
                // true and a non-pie type. min 0 is removed because a log axis cannot start at
                // zero. A missing "data" array throws here and is swallowed.
                if(seriesData.getJSONArray("data").length()>1 && jsonObject.optBoolean("IS_LOGARITHMIC") && !graphType.toString().equals("pie") && !graphType.toString().equals("donut")){
                    returnObj.getJSONObject("yAxis").put("type", "logarithmic").put("startOnTick", false).remove("min");
                }
                // Custom flag for the client; summary widgets switch it to false further down.
                returnObj.put("handleEmptyState", true);
                returnObj.put("exporting", new JSONObject().put("enabled", false));
                if (isSummaryWidget) {
                    // A non-empty COLUMN_PROPS supplies widget slice colors in order, replacing
                    // the default palette.
                    JSONArray columnProps = jsonObject.optJSONArray("COLUMN_PROPS");
                    if (columnProps != null && columnProps.length() > 0) {
                        JSONArray customLegends = new JSONArray();
                        for (int i = 0; i < columnProps.length(); i++) {
                            customLegends.put(columnProps.getJSONObject(i).get("COLOR"));
                        }
                        pieColors = customLegends;
                    }
                    returnObj.put("legend", new JSONObject().put("enabled", false));
                    // The chart block is replaced wholesale, dropping zoomType and both
                    // redirection values. The click handler's reportView check therefore fails and
                    // clicking navigates nowhere.
                    returnObj.put("chart", new JSONObject()
                            .put("type", graphType)
                            .put("height", 80)
                            .put("backgroundColor", "transparent").put("marginTop", 0).put("marginBottom", 0).put("marginRight", 0));
                    JSONArray customLegends = new JSONArray();
                    if (columnProps != null) {
                        // COLUMN_PROPS, data and CATEGORIES are indexed in parallel; a data array
                        // shorter than COLUMN_PROPS throws, leaving a partial result.
                        for (int i = 0; i < columnProps.length(); i++) {
                            JSONObject columnProp = columnProps.getJSONObject(i);
                            JSONArray jsonArray = seriesData.getJSONArray("data");
                            // Nonzero points are listed only when SHOW_LEGEND (default true) and
                            // the column's SHOW_IN_LEGEND (default true) allow. Zero points are
                            // always listed, in grey #e3e3e3. For example, y=0 with SHOW_IN_LEGEND
                            // false is still listed grey, while y=4 with SHOW_LEGEND false is
                            // skipped.
                            if (jsonArray.getJSONObject(i).getLong("y") != 0 && jsonObject.optBoolean("SHOW_LEGEND", true) && columnProp.optBoolean("SHOW_IN_LEGEND", true)) {
                                JSONObject customLegend = new JSONObject();
                                customLegend.put("TITLE", categories.get(i));
                                customLegend.put("VALUE", jsonArray.getJSONObject(i).getLong("y"));
                                customLegend.put("COLOR", columnProp.get("COLOR"));
                                if (jsonArray.getJSONObject(i).has("NESTED_DATA")) {
                                    customLegend.put("NESTED_DATA", jsonArray.getJSONObject(i).get("NESTED_DATA"));
                                }
                                customLegends.put(customLegend);
                            } else if (jsonArray.getJSONObject(i).getLong("y") == 0)
                            {
                                JSONObject customLegend = new JSONObject();
                                customLegend.put("TITLE", categories.get(i));
                                customLegend.put("VALUE", jsonArray.getJSONObject(i).getLong("y"));
                                customLegend.put("COLOR", "#e3e3e3");
                                if (jsonArray.getJSONObject(i).has("NESTED_DATA")) {
                                    customLegend.put("NESTED_DATA", jsonArray.getJSONObject(i).get("NESTED_DATA"));
                                }
                                customLegends.put(customLegend);
                            }
                        }
                    }
                    returnObj.remove("tooltip");
                    returnObj.put("CUSTOMLEGENDS", customLegends);
                    returnObj.put("handleEmptyState", false);
                    // plotOptions is replaced wholesale, dropping the series click handler and any
                    // non-pie entry; pie slices use the chosen palette with transparent borders.
                    returnObj.put("plotOptions", new JSONObject().put("pie", new JSONObject().put("allowPointSelect", true).put("cursor", "pointer").put("showInLegend", true).put("colors", pieColors).put("borderColor", "transparent").put("dataLabels", new JSONObject().put("enabled", false))));
                }
            }
            catch (Exception e)
            {
            }

        return returnObj;
    }

    public static JSONObject getMatrixHighChartsJson(JSONObject jsonObject) throws JSONException {
    JSONObject returnObj = new JSONObject();
return returnObj;
}
}
