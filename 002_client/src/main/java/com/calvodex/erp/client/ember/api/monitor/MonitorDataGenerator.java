/*
 * Turns a dashboard component request into data by loading the MonitoringDashboard class named in
 * COMPONENT_PROVIDER and calling it with the org id and component title. generate returns one of
 * three shapes: Java lists for integrated requests, the handler's JSON with a return flag, or, for
 * framework dashboards, a RAW_DATA object of plain rows and columns. convertToJson expects
 * REPORT_LIST and COLUMN_LIST lists, the shape the integrated branch stores, in the request's
 * DATA_MODEL attribute. It converts them into JSON rows of cells holding a value, an absolute
 * report link and a localised tooltip.
 */
package com.calvodex.erp.client.ember.api.monitor;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.monitoring.MonitoringDashboard;
import com.calvodex.erp.server.util.DomainUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorDataGenerator implements ComponentGenerator
{
	@Override
	public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception 
	{
		try
		{
			// Without a provider there is nothing to load, so the model is returned unchanged
			// apart from return=true.
			if(!dataModel.has("COMPONENT_PROVIDER"))
			{
				dataModel.put("return",true);
				return dataModel;
			}
			String className = dataModel.optString("COMPONENT_PROVIDER", null);
			if(className == null)
			{
				return dataModel;
			}
			String componentName = dataModel.optString("COMPONENT_TITLE", null);
			// The provider must name a class with a public no-argument constructor implementing
			// MonitoringDashboard, otherwise loading, newInstance or the cast throws and the error
			// is rethrown wrapped.
			Class classToInvoke=Class.forName(className.trim());
			boolean isFwDashboardRequest = dataModel.optBoolean("isFwDashboardRequest",false);
			Long orgId;
			// Framework requests identify the org by domainName; all others must carry a numeric
			// orgId string or parseLong throws.
			if(isFwDashboardRequest){
				orgId = DomainUtil.getOrgId(dataModel.getString("domainName"));
			}else{
				orgId = Long.parseLong(dataModel.optString("orgId", null));
			}
			MonitoringDashboard dashboardHandler=(MonitoringDashboard)classToInvoke.newInstance();
	        // Integrated, non-framework requests get the handler's lists back: index 0 is stored
	        // as the report rows and index 1 as the columns, rendered as HTML.
	        if((dataModel.has("isIntegrated") && dataModel.getBoolean("isIntegrated")) && !(dataModel.optBoolean("isFwDashboardRequest",false)))
	        {
	        	ArrayList al=dashboardHandler.getDashboardData(orgId,componentName,dataModel);
		        dataModel.put("REPORT_LIST",al.get(0));
		        dataModel.put("COLUMN_LIST",al.get(1));
		        dataModel.put("GRAPH_COMPONENT_TYPE","HTML");
		        return dataModel;
	        }
	        else
	        {
	        	JSONObject ret = dashboardHandler.getDashboardJsonData(orgId,componentName,dataModel);
	        	// From here dataModel is the handler's result, not the incoming object.
	        	dataModel = ret;
				dataModel.put("return",true);
				JSONObject rawData = new JSONObject();
				if(isFwDashboardRequest){
					// framework dashboards expect plain row values instead of cell objects
					JSONArray chartRows = new JSONArray();
					JSONArray chartColumns = new JSONArray();
					
					// Only each cell's "value" is kept, so cells {"value":"srv1"},{"value":5}
					// become the row ["srv1",5].
					for(int rowIndex=0,len=ret.getJSONObject("DATA").getJSONArray("reportList").length();rowIndex<len;rowIndex++){
						JSONArray reportRowArray = ret.getJSONObject("DATA").getJSONArray("reportList").getJSONArray(rowIndex);
						JSONArray chartRow = new JSONArray();
						for(int x=0;x<reportRowArray.length();x++){
							chartRow.put(reportRowArray.getJSONObject(x).get("value"));
						}
						chartRows.put(chartRow);						
					}
					chartColumns = ret.getJSONObject("DATA").getJSONArray("columnList");
					rawData.put("ROWS",chartRows);
					rawData.put("COLUMNS",chartColumns);
					// The framework response holds only RAW_DATA; the return flag set above is not
					// part of it.
					return new JSONObject().put("RAW_DATA", rawData);
				}
		        return dataModel;
	        }
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Every failure, including an unknown class name, is printed and rethrown wrapped in a
			// plain Exception.
			throw new Exception(e);
		}
	}
	/*
	 * Builds the Ember JSON table from the REPORT_LIST and COLUMN_LIST of the request's data model.
	 */
	public JSONObject convertToJson(JSONObject dataModel,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		if(!dataModel.has("isEmber") || !dataModel.getBoolean("isEmber"))
		{
			return  null;
		}
		try
		{
			// The lists come from the request attribute; the dataModel argument is only checked
			// for isEmber.
			JSONObject json=(JSONObject)request.getAttribute("DATA_MODEL");
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
			ArrayList reportList=(ArrayList)json.get("REPORT_LIST");
			ArrayList columnList=(ArrayList)json.get("COLUMN_LIST");
			String duration = "";
			String fromduration = "";
			String toduration = "";
			Boolean isHomeTab = false;
			// The link window follows the same order as in the alerts tile; with neither a named
			// duration nor FROM/TO it falls back to "today" and the request is treated as the home
			// tab.
			if(json.has("timeduration"))
				duration = json.get("timeduration").toString();
			else if(json.has("FROM") && json.has("TO")) {
				fromduration = (String) json.get("FROM");
				toduration = (String) json.get("TO");
				duration = "customPeriod";
			}else {
				isHomeTab = true;
				duration = "today";
			}
			Boolean hasReportLink = json.has("HAS_REPORT_LINK")?(Boolean) json.get("HAS_REPORT_LINK"):false;
			String reportLink = "";
			String serverId = "";
			JSONArray columnListJson = new JSONArray();
			for(Object object : columnList) {
				columnListJson.put(object.toString());
			}
			JSONArray reportListJson = new JSONArray();
			for(Object object : reportList) {
				int j=1;
				ArrayList row = (ArrayList) object;
				Boolean isSummaryTab = false;
				// Each row starts with the display name and the server id; the id is added to
				// every link in the row as selectedObjectId.
				String value = (String) row.get(0);
				serverId = row.get(1).toString();
				JSONArray serverData = new JSONArray();
				JSONObject innerData = new JSONObject();
				innerData.put("value", value);
				serverData.put(innerData);
				// after name and id, each monitor takes three cells: value, report link, tooltip
				for(int i=2;i<row.size();i=i+3) {
					innerData = new JSONObject();
					String monitorName = columnList.get(j).toString();
					value = (String) row.get(i);
					reportLink = (String) row.get(i+1);
					// Links into the Ember app start their query with "?", all others are joined
					// with "&".
					String emberAppUrlChar = reportLink.contains("emberapp") ? "?" : "&";
					String toolTip = (String) row.get(i+2);
					// The healthy key gets no added text; the literal Healthy or Critical is
					// replaced by its localised result text; other text keeps its wording; these
					// non-healthy cases get the click_know_more message appended. The next two
					// checks override this: text containing not_applicable is itself looked up as
					// a bundle key, and "Not Applicable" maps to a fixed message.
					if(!((String) row.get(i+2)).equalsIgnoreCase("erp.monitoring.dashboard.tooltip.healthy")) {
						if(!toolTip.equalsIgnoreCase("Healthy") && !toolTip.equalsIgnoreCase("Critical")) {
							toolTip = toolTip + " " +resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");	
						}else {
							toolTip = resourceBundle.getString("erp.monitoring.dashboard.result."+toolTip.toLowerCase()) + " " +resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
						}
					}
					if(((String) row.get(i+2)).toLowerCase().contains("not_applicable")) {
						toolTip = resourceBundle.getString((String) row.get(i+2));
					}

					if(((String) row.get(i+2)).equalsIgnoreCase("Not Applicable")) {
						toolTip = resourceBundle.getString("erp.audit.serverconfiguration.tab.exchangeserver_diagnosticlogging_not_applicable");
					}
			
					// Custom windows carry start and end times; spaces and colons in the whole
					// link are percent-encoded, so "10:00:00" becomes "10%3A00%3A00".
					if(duration.equalsIgnoreCase("customPeriod")) {
						reportLink = reportLink + emberAppUrlChar + "inputDays=" + duration+"&startTime="+fromduration+"&endTime=" + toduration+"&selectedObjectId="+serverId;
						reportLink = reportLink.replaceAll(" ", "%20");
						reportLink = reportLink.replaceAll(":", "%3A");
					}
					else {
						reportLink = reportLink + emberAppUrlChar + "inputDays=" + duration+"&selectedObjectId="+serverId;
					}
					// Prefixes scheme, host, port and context path so the link is absolute.
					reportLink =new URL(request.getScheme(),request.getServerName(), request.getServerPort(),request.getContextPath()).toString()+"/"+reportLink;
				
					// Cells with no value ("-" or "N/A") get a null link, so the cell carries no
					// reportLink key.
					if(value.equalsIgnoreCase("-") || value.equalsIgnoreCase("N/A")) {
						reportLink = null;
					}
					if((monitorName.equalsIgnoreCase("Services Status") || monitorName.equalsIgnoreCase("Mailflow Status")) && !isHomeTab){
						monitorName = monitorName+ " " + "- " + (String)row.get(0);
					}
						
					innerData.put("value", value);
					innerData.put("reportLink", reportLink);
					innerData.put("tooltip", toolTip);
					serverData.put(innerData);
					
				}
				// Each server becomes one JSON array: a name cell followed by one cell per group
				// of three row entries.
				reportListJson.put(serverData);
			}
			JSONObject data = new JSONObject();
			data.put("COLUMN_LIST",columnListJson);
			data.put("REPORT_LIST",reportListJson);
			return data;
		
			
		}
		catch(Exception e)
		{
			// On error the trace is printed and null returned, the same result a non-Ember request
			// gets.
			e.printStackTrace();
		}
		return null;
	}
}
