/*
 * Turns a monitoring dashboard data model into JSON for an Ember front end, but only when the
 * model carries a true "isEmber" flag. The single method reads a list of column names and a list
 * of per-server rows, and picks a time range from the model. For each monitor cell in a row it
 * builds an object with a display value, an absolute report link and a localized tooltip. Status
 * columns also get icon and style classes. Exceptions raised during conversion are printed and
 * turn the whole result into null.
 */
package com.calvodex.erp.client.ember.api.monitor;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorDataHandler
{
    /**
     * Returns an object with "columnList", holding the column names as strings, and "reportList",
     * holding one array per row. Each row array starts with that row's first cell and then has one
     * object per monitor. Returns null when "isEmber" is absent or false.
     */
    public JSONObject convertToJson(JSONObject dataModel, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if(dataModel.has("isEmber") && dataModel.getBoolean("isEmber"))
        {
            try
            {
                JSONObject json = dataModel;
                ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
                // Both lists must be ArrayList instances, as the casts require; any other type
                // throws ClassCastException, and the outer catch turns that into a null result.
                ArrayList reportList = (ArrayList)json.get("REPORT_LIST");
                ArrayList columnList = (ArrayList)json.get("COLUMN_LIST");
                String duration = "";
                String fromduration = "";
                String toduration = "";
                Boolean isHomeTab = false;
                // "timeduration" wins when present; otherwise FROM and TO together select a custom
                // period; otherwise the request is treated as the home tab with "today".
                if ( json.has( "timeduration" ) )
                {
                    duration = json.get( "timeduration" ).toString();
                }
                else if ( json.has( "FROM" ) && json.has( "TO" ))
                {
                    fromduration = (String) json.get( "FROM" );
                    toduration = (String) json.get( "TO" );
                    duration = "customPeriod";
                }
                else
                {
                    isHomeTab = true;
                    duration= "today";
                }
                Boolean hasLink = Boolean.valueOf( json.has("HAS_REPORT_LINK") ? (Boolean)json.get("HAS_REPORT_LINK") : false);
                String reportLink = "";
                String serverId = "";
                JSONArray columnListJson = new JSONArray();
                // Column 0 pairs with each row's first cell, and column k (from 1) pairs with the
                // cell triple starting at index 2+3(k-1).
                for(Object object : columnList)
                {
                    columnListJson.put(object.toString());
                }
                JSONArray reportListJson = new JSONArray();
                for(Object object : reportList)
                {
                    // The column index restarts at 1 for every row so each row's triples line up
                    // with the same columns.
                    int j = 1;
                    ArrayList row = (ArrayList)object;
                    Boolean notClickable = Boolean.valueOf(false);
                    // Cell 0 is the row's display value and cell 1 the server id, which every
                    // report link in this row carries as selectedObjectId.
                    String value = (String)row.get(0);
                    serverId = row.get(1).toString();
                    JSONArray serverData = new JSONArray();
                    JSONObject innerData = new JSONObject();
                    innerData.put("value", value);
                    serverData.put(innerData);
                    // Each monitor takes three cells: status value, report link and tooltip key
                    for(int i = 2; i< row.size(); i+=3)
                    {
                        innerData = new JSONObject();
                        String monitorName = columnList.get(j).toString();
                        value = (String)row.get(i);
                        reportLink = (String)row.get(i+1);
                        // Parameters are appended to whatever the link already holds: links
                        // containing "emberapp" start their query with "?", all others continue it
                        // with "&".
                        String emberAppUrlChar = reportLink.contains("emberapp") ? "?" : "&";
                        // Cell i+2 is a resource key; a key missing from the bundle throws, and
                        // the whole result becomes null.
                        String toolTip = resourceBundle.getString((String)row.get(i+2));
                        // For non-healthy keys, a localized text of exactly Healthy or Critical is
                        // looked up again under the result key of its lowercase form, e.g.
                        // "Critical" becomes erp.monitoring.dashboard.result.critical. The click
                        // prompt is appended in either case.
                        if (!((String)row.get(i+2)).equalsIgnoreCase("erp.monitoring.dashboard.tooltip.healthy"))
                        {
                            if (!toolTip.equalsIgnoreCase("Healthy") && !toolTip.equalsIgnoreCase("Critical"))
                            {
                                toolTip = toolTip + " " + resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
                            }
                            else{
                            toolTip = resourceBundle.getString("erp.monitoring.dashboard.result."+toolTip.toLowerCase())+" "+ resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
                            }
                        }
                        // These overrides run after the prompt logic and replace the tooltip
                        // entirely, so not-applicable cells carry no click prompt.
                        if(((String) row.get( i+2 )).toLowerCase().contains("not_applicable")){
                                            toolTip = resourceBundle.getString(((String)row.get(i+2)));
                        }
                        if(((String)row.get(i+2)).equalsIgnoreCase("Not Applicable")){
                                            toolTip = resourceBundle.getString("erp.audit.serverconfiguration.tab.exchangeserver_diagnosticlogging_not_applicable");
                                        }
                        // The encoding runs before the base URL is prefixed, so the scheme's colon
                        // stays intact while spaces and colons in the link and the FROM/TO values
                        // become %20 and %3A.
                        if(duration.equalsIgnoreCase("customPeriod"))
                        {
                            reportLink = reportLink + emberAppUrlChar +"inputDays=" + duration +"&startTime="+fromduration+"&endTime="+toduration+"&selectedObjectId="+serverId;
                            reportLink = reportLink.replaceAll(" ", "%20");
                            reportLink = reportLink.replaceAll(":", "%3A");
                        }
                        else
                        {
                            // For example, a duration of today and server id 5 append
                            // "inputDays=today&selectedObjectId=5".
                            reportLink = reportLink + emberAppUrlChar +"inputDays=" + duration+"&selectedObjectId="+serverId;
                        }
                        reportLink = (new URL(request.getScheme(),request.getServerName(), request.getServerPort(), request.getContextPath())).toString()+"/"+reportLink;
                        // With org.json, putting a null value removes the key, so these cells end
                        // up with no reportLink entry.
                        if(value.equalsIgnoreCase("-") || value.equalsIgnoreCase("N/A")){
                            reportLink = null;
                        }
                        else if((monitorName.equalsIgnoreCase("Services Status") || monitorName.equalsIgnoreCase("Mailflow Status")) && !isHomeTab){
                                            monitorName = monitorName + " - "+ (String)row.get(0);
                                        }

                        // Only these six status columns, matched against their localized names,
                        // get escaped tooltips and icon or style decoration.
                        if(((String)columnList.get( j )).equalsIgnoreCase(resourceBundle.getString( "erp.monitoring.dashboard.columnname.monitoring_services_status" ))||((String)columnList.get( j )).equalsIgnoreCase(resourceBundle.getString( "erp.monitoring.dashboard.columnname.monitoring_client_connectivity" ))||((String)columnList.get( j )).equalsIgnoreCase(resourceBundle.getString( "erp.monitoring.dashboard.columnname.monitoring_mailflow_status" ))||((String)columnList.get( j )).equalsIgnoreCase(resourceBundle.getString( "erp.monitoring.dashboard.columnname.monitoring_dag_status" ))||((String)columnList.get( j )).equalsIgnoreCase(resourceBundle.getString( "erp.monitoring.dashboard.columnname.monitoring_diskUsage_status" ))||((String)columnList.get( j )).equalsIgnoreCase(resourceBundle.getString( "erp.monitoring.dashboard.columnname.monitoring_emailqueue_status" )))
                        {
                                // A value outside the listed cases sets nothing here, and the raw
                                // value is used later. An exception is only printed, and the cell
                                // is still emitted with whatever was set.
                                try {
                                    toolTip = CommonUtil.htmlEscape(toolTip);
                                    toolTip = CommonUtil.scriptEscape(toolTip.toString());
                                    if(value.toString().equalsIgnoreCase("critical")){
                                        innerData.put("i_tag_left_class", "erp-inline-icon icn-circle-close-red erp-ml-m3");
                                        innerData.put("span_class", "black-text");
                                        innerData.put("value", resourceBundle.getString("erp.monitoring.dashboard.result.critical"));
                                    }
                                    else if(value.toString().equalsIgnoreCase("Server Down")){
                                        innerData.put("i_tag_left_class", "erp-inline-icon icn-circle-close-red erp-ml-m3");
                                        innerData.put("span_class", "black-text");
                                        innerData.put("value", resourceBundle.getString("erp.monitoring.dashboard.result.server_down"));
                                    }
                                    else if(value.toString().equalsIgnoreCase("No Active Database")){
                                        innerData.put("span_class", "black-text");
                                        innerData.put("value", resourceBundle.getString("erp.monitoring.dashboard.result.no.active.database"));
                                    }
                                    else if(value.toString().equalsIgnoreCase("warning")){
                                        innerData.put("i_tag_left_class", "erp-inline-icon icn-attention-sm erp-ml-m3");
                                        innerData.put("span_class", "black-text");
                                        innerData.put("value", resourceBundle.getString("erp.monitoring.dashboard.result.attention"));
                                    }
                                    else if(value.toString().equalsIgnoreCase("healthy")){
                                        innerData.put("i_tag_left_class", "erp-inline-icon icn-circle-tick-green erp-ml-m3");
                                        innerData.put("span_class", "black-text");
                                        innerData.put("value", resourceBundle.getString( "erp.monitoring.dashboard.result.healthy" ));
                                    }
                                    else if(value.toString().equalsIgnoreCase("N/A")){
                                        // N/A and "-" get no icon, so a left margin is set
                                        // instead.
                                        innerData.put("span_class", "black-text erp-ml-25");
                                        innerData.put("span_style", "margin-left:30px;");
                                        innerData.put("value", resourceBundle.getString( "erp.monitoring.dashboard.result.n_a" ));
                                    }
                                    else if(value.toString().equals("-")){
                                        innerData.put("span_class", "black-text");
                                        innerData.put("span_style", "margin-left:30px;");
                                        innerData.put("value", "-");
                                    }

                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                }
                        }
                        // Keeps the localized value set above when there is one; otherwise it
                        // falls back to the raw cell value.
                        innerData.put("value", innerData.optString("value", value));
                        innerData.put("reportLink", reportLink);
                        innerData.put("tooltip", toolTip);
                        serverData.put(innerData);
                        // If a row has more triples than there are columns, columnList.get(j)
                        // throws and the result is null.
                        j++;
                    }
                    reportListJson.put(serverData);
                }
                JSONObject data = new JSONObject();
                data.put("columnList", columnListJson);
                data.put("reportList", reportListJson);
                return data;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
        // A missing flag and a failed conversion both yield null, so callers cannot tell them
        // apart.
        return null;
    }

}
