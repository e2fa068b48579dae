/*
 * Builds the organisation traffic summary widget from two reports, message counts and message
 * volume, for one time window. The window is a custom FROM/TO taken from the model or, by default,
 * yesterday from 00:00:00 to 23:59:00. For framework dashboard requests it returns both reports as
 * raw column/row arrays. Other requests get two Highcharts pie charts built through getGraphData.
 * The availability flag is set only on that chart path.
 */
package com.calvodex.erp.client.ember.api.home;

import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.erp.client.ember.api.graph.HighChartsDataHandler;
import com.calvodex.erp.server.reports.util.ReportParamsUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OrgTrafficSummaryUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrgTrafficDataProvider implements ComponentDataProvider {

	private boolean isDataAvailable = false;

	public boolean isDataAvailable() {
		return isDataAvailable;
	}

	public JSONObject getDataModel(HttpServletRequest request, JSONObject dataModel) 
	{
		try
		{
			
				// orgID stays null unless it is resolved from domainName, and an orgId already in
				// the model is not read here.
				Long orgID = null;
				if(dataModel.has("domainName") && dataModel.get("domainName")!=null && !dataModel.get("domainName").toString().equalsIgnoreCase("null") && !dataModel.has("orgId"))
				{
					String domainName = dataModel.optString("domainName",null);
					JSONObject domainDetails = DomainUtil.getDomainDetails(domainName);
					orgID = domainDetails.getLong("ORG_ID");
				}
				
				String FROM = null;
				String TO = null;
				
				// A custom period needs both bounds, and ReportParamsUtil.setFromTo writes the
				// resolved FROM and TO back into the same map.
				if(dataModel.has("FROM") && dataModel.has("TO")) {
					Map<String, String> inputValues = new HashMap<String, String>();
					inputValues.put("inputDaysWithTime", "customPeriod");
					inputValues.put("startTime", dataModel.optString("FROM",null));
					inputValues.put("endTime", dataModel.optString("TO", null));
					ReportParamsUtil.setFromTo(inputValues);
					FROM = inputValues.get("FROM");
					TO = inputValues.get("TO");
				}
				else {
					String timeZone = CommonUtil.getSymParameter("TIMEZONE");
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// Output is always printed in GMT, so a calendar in the server's default zone
					// prints its local midnight as GMT. At GMT+05:30 that midnight prints as
					// 18:30:00 on the day before.
					simpleDateFormat.setTimeZone(new SimpleTimeZone(0,"GMT"));
					Calendar calendar = null;
					if(timeZone.equalsIgnoreCase("GMT")) {
						calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
						calendar.add(Calendar.DATE, -1);
					} else {
						calendar= Calendar.getInstance();
						calendar.add(Calendar.DATE, -1);
					}
					// The day runs from 00:00:00 to 23:59:00, so the last minute's seconds fall
					// outside the window.
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					String fromValue = simpleDateFormat.format(calendar.getTime());
					calendar.set(Calendar.HOUR_OF_DAY, 23);
					calendar.set(Calendar.MINUTE, 59);
					calendar.set(Calendar.SECOND, 0);
					String toValue = simpleDateFormat.format(calendar.getTime());
					FROM = fromValue;
					TO = toValue;
				}
			// Both reports are queried with the same org, window and always-true filter.
			JSONObject organizationNoTraffic = OrgTrafficSummaryUtil.getOrganizationNoTrafficGraphHome(orgID, FROM.toString(), TO.toString(), "1=1");
			JSONObject organizationVolTraffic = OrgTrafficSummaryUtil.getOrganizationVolTrafficGraphHome(orgID,FROM.toString(), TO.toString(), "1=1");
			boolean isFwDashboardRequest = dataModel.optBoolean("isFwDashboardRequest");
			if(isFwDashboardRequest)
			{
				JSONObject rawDataResponse = new JSONObject();
				JSONObject rawData = new JSONObject();
				JSONArray xRows = organizationNoTraffic.getJSONArray("ROWS");
				JSONArray xColumns = organizationNoTraffic.getJSONArray("COLUMNS");
				JSONArray xChartRows = new JSONArray();
				// Each row object is turned into an array ordered by COLUMNS, so the client reads
				// values by position.
				for(int x=0; x<xRows.length(); x++)
				{
					JSONObject rowObject = xRows.getJSONObject(x);
					JSONArray xChartRow = new JSONArray();
					
					for(int y=0; y<xColumns.length(); y++)
					{
						xChartRow.put(rowObject.get(xColumns.optString(y)));
					}
					xChartRows.put(xChartRow);
				}
				rawData.put("ROWS", xChartRows);
				rawData.put("COLUMNS", xColumns);
				rawDataResponse.put("0", rawData);
				
				rawData = new JSONObject();
				JSONArray yRows = organizationVolTraffic.getJSONArray("ROWS");
				JSONArray yColumns = organizationVolTraffic.getJSONArray("COLUMNS");
				JSONArray yChartRows = new JSONArray();
				for(int x=0; x<yRows.length(); x++)
				{
					JSONObject rowObject = yRows.getJSONObject(x);
					JSONArray yChartRow = new JSONArray();
					
					for(int y=0; y<yColumns.length(); y++)
					{
						// Doubles are rounded to two places, and Locale.ROOT keeps a '.' decimal
						// separator so Double.valueOf can parse the text, turning 3.14159 into
						// 3.14.
						if(rowObject.get(yColumns.optString(y)) instanceof Double)
							yChartRow.put(Double.valueOf(String.format(Locale.ROOT, "%.2f", rowObject.get(yColumns.optString(y)))));
						else
							yChartRow.put(rowObject.get(yColumns.optString(y)));
					}
					yChartRows.put(yChartRow);
				}
				rawData.put("ROWS", yChartRows);
				
				// The volume column is renamed in the report's own array after the rows were
				// built, so row lookups are not affected.
				if(yColumns.optString(1).equals("Volume of Message"))
				{
					yColumns.put(1, "Volume");
				}
				
				rawData.put("COLUMNS", yColumns);
				rawDataResponse.put("1", rawData);
				rawDataResponse.put("MULTI_CHART", true);
				
				// This local value, not the field, chooses the result, and when either report is
				// empty only the count report is returned, with MULTI_CHART false.
				boolean isDataAvailable = xRows.length() > 0 && yRows.length() >0;
				if(!isDataAvailable && isFwDashboardRequest)
				{
					JSONObject rawDataModel = new JSONObject();
					rawDataModel.put("COLUMNS", xColumns);
					rawDataModel.put("ROWS", xRows);
					rawDataModel.put("MULTI_CHART", false);
					return new JSONObject().put("RAW_DATA", rawDataModel);
				}

				return new JSONObject().put("RAW_DATA", rawDataResponse);
			}
			else
			{
			// The chart path replaces the incoming model, so none of its keys reach the response.
			dataModel = new JSONObject();
			
			JSONObject graphData = new JSONObject();
			
			JSONObject countChartData = getGraphData(organizationNoTraffic, "Mail Types", "Count", "pie");;
			JSONObject volChartData = getGraphData(organizationVolTraffic, "Mail Types", "Volume", "pie");;
			
			// Both charts share the count chart's legend object, placed at bottom centre.
			JSONObject legend = countChartData.getJSONObject("legend");
			
			legend.put("verticalAlign", "bottom");
			legend.put("align", "center");
			
			countChartData.put("legend", legend);
			volChartData.put("legend", legend);
			
			graphData.put("COUNT_CHART_DATA", countChartData);
			graphData.put("VOL_CHART_DATA", volChartData);
			
			dataModel.put("DATA", graphData);
			dataModel.put("NAME", "orgtraf-summary");
			dataModel.put("JSON_RETURN", true);
			isDataAvailable = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataModel;
	}
	
	/**
	 * Turns a report with COLUMNS and ROWS into Highcharts JSON using the same first-column label
	 * and second-column value mapping. It returns an empty object if anything throws.
	 */
	public static JSONObject getGraphData(JSONObject reportData, String xLabel, String yLabel, String chartType)
	{
		JSONObject graphData = new JSONObject();
		 try{
			JSONObject graphParams = new JSONObject();
			
			JSONObject data=reportData;
			
			graphParams.put("IS_STACKED", false);
			graphParams.put("IS_LOGARITHMIC", true);
			graphParams.put("GRAPH_TYPE", chartType);
			
			JSONArray columns=data.getJSONArray("COLUMNS");
			JSONArray rows=data.getJSONArray("ROWS");
			JSONArray seriesData = new JSONArray();
			JSONArray categories = new JSONArray();
			String x = columns.optString(0,null);
			String y = columns.optString(1,null);
			
			for(int i=0;i<rows.length();i++)
			{
				JSONObject row=rows.getJSONObject(i);
				categories.put(row.get(columns.get(0).toString()));
				JSONObject temp=new JSONObject();
				temp.put("name",row.get(columns.get(0).toString()));
				temp.put("y", row.get(columns.get(1).toString()));
				seriesData.put(temp);
			}
			JSONObject series=new JSONObject();
		    
			series.put("data", seriesData);

			graphParams.put("XCOLUMN", x);
			graphParams.put("YCOLUMN",y);
			
			graphParams.put("SERIESDATA",series);
			graphParams.put("CATEGORIES",categories);
			graphParams.put("XLABEL", xLabel);
			graphParams.put("YLABEL", yLabel);
			graphParams.put("CHART_COLOR", "#42f5ef");

			graphData = HighChartsDataHandler.getSummaryHighChartsJson(graphParams);
		} catch (Exception e){
			e.printStackTrace();
		}
		 
		return graphData;
	}

}
